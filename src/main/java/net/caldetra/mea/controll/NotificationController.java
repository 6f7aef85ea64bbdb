/*
 * Builds a dialog from the title, message and button text set on a shared instance, then shows it
 * over the current activity. The setters return the instance so calls can be chained before
 * show(). Each value stays set for later dialogs until it is set again. Listeners stay registered
 * across dialogs.
 */
package net.caldetra.mea.controll;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.interfaces.INotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a notification as a dialog over the current activity. Its button tells the registered
 * listeners (positive); closing it otherwise tells them too (negative).
 */
public class NotificationController {

    private static NotificationController sBigModeInstance;

    /**
     * A listener is added at most once; each registered listener is told about every dialog shown.
     */
    private final List<INotification.INotificationButton> mButtonListeners = new ArrayList<>();
    private NotificationConst.eNotificationType mType = NotificationConst.eNotificationType.SYSTEM;
    private String mTitle;
    private String mMessage;
    private String mPositiveButtonText;

    public static synchronized NotificationController getBigModeInstance() {
        if (sBigModeInstance == null) {
            sBigModeInstance = new NotificationController();
        }
        return sBigModeInstance;
    }

    public void addNotificationButtonListener(INotification.INotificationButton listener) {
        if (!mButtonListeners.contains(listener)) {
            mButtonListeners.add(listener);
        }
    }

    public void removeNotificationButtonListener(INotification.INotificationButton listener) {
        mButtonListeners.remove(listener);
    }

    public NotificationController setType(NotificationConst.eNotificationType type) {
        mType = type;
        return this;
    }

    public NotificationController setTitle(String title) {
        mTitle = title;
        return this;
    }

    public NotificationController setMessage(String message) {
        mMessage = message;
        return this;
    }

    public NotificationController setPositiveButtonText(String text) {
        mPositiveButtonText = text;
        return this;
    }

    public void show() {
        // Without a current activity no dialog appears, and no listener is told anything.
        Activity activity = Controller.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        // The flag sits in an array so the lambdas can change it. The dismiss callback also runs
        // after the positive button closes the dialog, and this flag keeps that case from also
        // counting as negative.
        final boolean[] pressed = {false};
        new AlertDialog.Builder(activity)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveButtonText, (dialog, which) -> {
                    pressed[0] = true;
                    // Looping over a copy lets a listener remove itself while it is being told,
                    // without a ConcurrentModificationException.
                    for (INotification.INotificationButton listener : new ArrayList<>(mButtonListeners)) {
                        listener.onPositiveButtonPressed();
                    }
                })
                .setOnDismissListener(dialog -> {
                    if (!pressed[0]) {
                        for (INotification.INotificationButton listener : new ArrayList<>(mButtonListeners)) {
                            listener.onNegativeButtonPressed();
                        }
                    }
                })
                .show();
    }
}
