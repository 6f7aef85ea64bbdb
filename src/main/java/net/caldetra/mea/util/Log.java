package net.caldetra.mea.util;

import com.joshdholtz.sentry.Sentry;

/**
 * The app's logger: writes to Android's log; b also leaves a breadcrumb for crash reports.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void b(String tag, String message) {
        android.util.Log.d(tag, message);
        Sentry.addBreadcrumb(tag, message);
    }
}
