package com.joshdholtz.sentry;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Sentry for Android (com.joshdholtz.sentry), which is not served: keeps the app's
 * breadcrumbs and writes captured events, with the breadcrumbs so far, to the log.
 * Only the members the app calls.
 */
public class Sentry {

    private static final String TAG = "Sentry";
    private static final int MAX_BREADCRUMBS = 100;
    private static final List<String> sBreadcrumbs = new ArrayList<>();

    public enum SentryEventLevel {
        FATAL, ERROR, WARNING, INFO, DEBUG
    }

    public static synchronized void addBreadcrumb(String category, String message) {
        if (sBreadcrumbs.size() == MAX_BREADCRUMBS) {
            sBreadcrumbs.remove(0);
        }
        sBreadcrumbs.add(category + ": " + message);
    }

    public static synchronized void captureEvent(SentryEventBuilder builder) {
        Log.e(TAG, builder.level + " " + builder.message + " breadcrumbs=" + sBreadcrumbs);
    }

    public static class SentryEventBuilder {
        private String message = "";
        private SentryEventLevel level = SentryEventLevel.ERROR;

        public SentryEventBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SentryEventBuilder setLevel(SentryEventLevel level) {
            this.level = level;
            return this;
        }
    }
}
