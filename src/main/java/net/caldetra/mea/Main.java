package net.caldetra.mea;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The app's Application: keeps the application context for code that has no other, and sets up
 * WorkManager (which runs the push messages' work) with the app's configuration.
 */
public class Main extends Application implements Configuration.Provider {

    private static Main sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // WorkManager's own initializer is not merged into the manifest: this sets it up
        WorkManager.getInstance(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getContext() {
        return sInstance;
    }
}
