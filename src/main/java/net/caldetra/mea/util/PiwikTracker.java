package net.caldetra.mea.util;

import android.content.Context;

/**
 * Screen-view tracking: logs each screen the user opens.
 */
public class PiwikTracker {

    public void trackScreenView(String path, String title, Context context) {
        android.util.Log.i("PiwikTracker", "screen view: " + path + (title != null ? " (" + title + ")" : ""));
    }
}
