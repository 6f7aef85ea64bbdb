package net.caldetra.mea.interfaces;

/**
 * Callbacks of the dialogs NotificationController shows.
 */
public interface INotification {

    interface INotificationButton {
        void onPositiveButtonPressed();

        void onNegativeButtonPressed();
    }
}
