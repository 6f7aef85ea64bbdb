package com.joshdholtz.sentry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Sentry for Android (com.joshdholtz.sentry, not served): keeps the breadcrumbs that
 * a crash report would carry.
 */
public class Sentry {

    private static final int MAX_BREADCRUMBS = 100;
    private static final List<String> sBreadcrumbs = new ArrayList<>();

    public static synchronized void addBreadcrumb(String category, String message) {
        if (sBreadcrumbs.size() == MAX_BREADCRUMBS) {
            sBreadcrumbs.remove(0);
        }
        sBreadcrumbs.add(category + ": " + message);
    }
}
