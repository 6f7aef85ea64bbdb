package net.caldetra.mea;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for code that has no other.
 */
public class Main extends Application {

    private static Main sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance;
    }
}
