package net.caldetra.mea.constants;

/**
 * Kinds of notifications: the app's own messages (SYSTEM) and push messages (PUSH).
 */
public class NotificationConst {

    public enum eNotificationType {
        SYSTEM,
        PUSH
    }
}
