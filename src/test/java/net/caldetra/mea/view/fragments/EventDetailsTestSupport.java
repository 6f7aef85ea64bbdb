/*
 * Gives tests a running app with a filled database and a few steps to drive it. openFromSchedule
 * walks the schedule to a block's details, click and tap send input, and view and text read the
 * activity's current layout. The constructor fetches each data set synchronously and passes the
 * response body straight to the app's import classes, so all rows exist before a test starts.
 * Every input helper ends with idle, so posted main-thread work has run before the next assertion.
 */
package net.caldetra.mea.view.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.ServerTestSupport;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.database.PersonData;
import net.caldetra.mea.database.ProgramData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.network.core.MeaApi;
import net.caldetra.mea.network.core.NetworkController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stubs.MeaServer;
import net.caldetra.mea.view.activities.MainActivity;

import org.robolectric.shadows.ShadowLooper;

/**
 * The app with convention 1 entered: the server stand-in's configuration, programme and persons
 * imported as the convention sync does, and the screen helpers the event detail tests share.
 */
class EventDetailsTestSupport {

    /**
     * Shared with the tests: the server for its recorded requests and for stop, the activity for
     * views and shadows, and the session for reading and changing rows.
     */
    final MeaServer server;
    final MainActivity activity;
    final DaoSession session;

    EventDetailsTestSupport() throws Exception {
        server = new MeaServer().start();
        activity = AppProcess.start();
        MeaApi api = NetworkController.INSTANCE.getApi();
        GlobalPreferences.getInstance().setCurrentConvention("1");
        ConfigurationData configurationData = new ConfigurationData();
        // Each fetch blocks on execute(). The global and convention configurations are stored
        // separately, days come from the convention configuration, and then programme and persons
        // are imported for convention 1.
        configurationData.insertConfiguration(api.fetchGlobalConfig().execute().body(), "");
        String config = api.fetchConventionConfig("1").execute().body();
        configurationData.insertConfiguration(config, "1");
        configurationData.insertDaysFromConfiguration(config, 1L);
        new ProgramData().insertProgramData(api.fetchProgramData("1").execute().body(), 1L);
        new PersonData().insertPersons(api.fetchPersons("1").execute().body(), true, 1L);
        session = DatabaseController.getDaoSession();
        // Lets work posted by AppProcess.start and by the imports run before a test begins.
        idle();
    }

    void login() throws Exception {
        ServerTestSupport.INSTANCE.login("anna@example.org", "Summer-2024");
    }

    /** Moves a block to today, running from 00:00 to 23:59:59 and started in Unix seconds. */
    void runToday(long blockId) {
        // The block's Day object itself is changed, so any other block on that day moves to today
        // as well.
        Block block = session.getBlockDao().load(blockId);
        Day day = block.getDay();
        day.setDay_date(Format.DAY_FORMAT.format(new Date()));
        session.getDayDao().update(day);
        block.setStart("00:00:00");
        block.setEnd("23:59:59");
        // startUnix is set in seconds to an hour before now, separately from the 00:00:00 start
        // text.
        block.setStartUnix(System.currentTimeMillis() / 1000L - 3600);
        session.getBlockDao().update(block);
    }

    /** Schedule → the block's day → the block's row. */
    EventDetailsFragment openFromSchedule(long blockId) {
        // The day tab is found by the same Format.convert text the schedule shows for the day's
        // date, and the row by the event's name. If the last click opens anything but details, the
        // cast throws.
        Block block = session.getBlockDao().load(blockId);
        ViewController.getInstance().changeFragment(new ScheduleFragment(), true, false);
        idle();
        ViewGroup days = activity.findViewById(net.caldetra.mea.R.id.dayContainer);
        String dayText = Format.convert(block.getDay().getDay_date(), null, true, false, false);
        click(withText(days, dayText));
        click(withText(activity.findViewById(net.caldetra.mea.R.id.blockContainer), block.getEvent().getName()));
        return (EventDetailsFragment) ViewController.getCurrentFragment();
    }

    <T extends View> T view(int id) {
        // Looks only in the activity's current layout, so an id not shown there gives null. The
        // generic return type makes a wrong view type fail at the caller.
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(View view) {
        // performClick skips touch handling; idle then runs whatever the click posted.
        view.performClick();
        idle();
    }

    /** A finger's tap (down and up), as the interaction buttons' touch listeners need it. */
    void tap(View view) {
        // Both events land at (1, 1), just inside the view's top-left corner.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    void idle() {
        // Five rounds of 100 ms move the main looper's clock 500 ms in all, so work posted with a
        // short delay during one round still runs in a later round.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    void waitFor(kotlin.jvm.functions.Function0<Boolean> condition) {
        // Takes Kotlin's Function0 so that Java lambdas returning Boolean can be passed to
        // ServerTestSupport's Kotlin waitFor.
        ServerTestSupport.INSTANCE.waitFor(condition);
    }

    /** The row (direct child of the group) that shows the text. */
    static View withText(ViewGroup group, String text) {
        // Only direct children are candidates, but a child matches if any view inside it shows the
        // text exactly; the first matching child wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (shows(group.getChildAt(i), text)) {
                return group.getChildAt(i);
            }
        }
        // A missing row fails the test with the text named in the message.
        throw new AssertionError("no row shows " + text);
    }

    private static boolean shows(View view, String text) {
        // A TextView matches on exact text equality, and a group matches when any child at any
        // depth does, searched depth-first.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
