package net.caldetra.mea;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.database.DatabaseHelper;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Tests share one class loader, so the app's static state outlives a test. This starts each
 * test as a new process of the app would: no open database, session or cached query object.
 */
public final class AppProcess {

    public static void reset() throws Exception {
        restart();
        UserPreferences.INSTANCE.initUserPreferences("standardUser");
    }

    /** A new process on the same stored files: the stored user stays, as UserPreferences' start-up picks it. */
    public static void restart() throws Exception {
        if (AppSettings.db != null) {
            AppSettings.db.close();
        }
        if (AppSettings.marketDb != null) {
            AppSettings.marketDb.close();
        }
        AppSettings.db = null;
        AppSettings.marketDb = null;
        DatabaseController.mDaoMaster = null;
        DatabaseController.mDaoSession = null;
        DatabaseController.marketDbMaster = null;
        DatabaseController.marketDbSession = null;
        DatabaseHelper.isContainerUpdate = false;
        // the resets a migration flags last for its process
        for (String flag : new String[]{"mResetOfflineVersion", "mResetPersonTimestamp", "mResetUser"}) {
            Field field = DatabaseHelper.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        MainMenuFragment.reset();
        Field instance = ConventionQueries.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Controller.getInstance().setCurrentApplication(RuntimeEnvironment.getApplication());
        String user = UserPreferences.INSTANCE.getCurrentUserId();
        UserPreferences.INSTANCE.initUserPreferences(user.isEmpty() ? "standardUser" : user);
    }

    /** A new process, then the app's start. */
    public static MainActivity start() throws Exception {
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
