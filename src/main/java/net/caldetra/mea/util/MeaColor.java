package net.caldetra.mea.util;

/** TEMPORARY until the UI toolkit (issue 6) is merged. */
public class MeaColor {
    private static MeaColor sInstance;

    public static synchronized MeaColor getInstance() {
        if (sInstance == null) {
            sInstance = new MeaColor();
        }
        return sInstance;
    }

    public void updateAll() {
    }
}
