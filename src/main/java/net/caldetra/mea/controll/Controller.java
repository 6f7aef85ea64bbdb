package net.caldetra.mea.controll;

import android.app.Activity;
import android.app.Application;

import net.caldetra.mea.Main;
import net.caldetra.mea.settings.AppSettings;

/**
 * Holds the app's current application and activity.
 */
public class Controller {

    private static Controller sInstance;

    private Application mCurrentApplication;
    private Activity mCurrentActivity;

    public static synchronized Controller getInstance() {
        if (sInstance == null) {
            sInstance = new Controller();
        }
        return sInstance;
    }

    public Application getCurrentApplication() {
        return mCurrentApplication;
    }

    public void setCurrentApplication(Application application) {
        mCurrentApplication = application;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /** Sets up what the app needs when it runs without its activity (e.g. for a push message). */
    public void initEnvironment() {
        if (mCurrentApplication == null) {
            mCurrentApplication = (Application) Main.getContext();
        }
        AppSettings.rootDir = mCurrentApplication.getFilesDir();
    }
}
