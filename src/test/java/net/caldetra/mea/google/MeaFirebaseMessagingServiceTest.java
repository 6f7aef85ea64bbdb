/*
 * Feeds RemoteMessages into MeaFirebaseMessagingService and checks where each ends. A general push
 * shows a dialog on the current activity, or a system notification that opens MainActivity when no
 * activity is set. A push of an unknown type is logged as invalid, and one without data is logged
 * under the Sentry tag; neither shows a dialog or leaves queued work. setUp installs a WorkManager
 * that runs tasks immediately, registers an activity with Controller and creates the service, and
 * tearDown clears them again.
 */
package net.caldetra.mea.google;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firebase's runtime is the host: it hands the service a RemoteMessage. WorkManager runs the queued
 * work on the calling thread, so a push has ended in its notification once the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class MeaFirebaseMessagingServiceTest {

    private MeaFirebaseMessagingService service;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // An executor that runs each task on the calling thread.
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        // Installs this instance as the one WorkManagerImpl hands out, so work the service
        // enqueues runs on the direct executors.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(now), true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The current activity decides between a dialog and a system notification.
        Controller.getInstance().setCurrentActivity(activity);
        service = Robolectric.buildService(MeaFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Clearing the activity, closing the work database and removing the delegate keeps one
        // test's state out of the next.
        Controller.getInstance().setCurrentActivity(null);
        WorkManagerImpl.getInstance().getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void aGeneralPushBecomesANotificationWithItsTitleAndText() {
        deliver("type", "general", "title", "Doors open", "message", "Hall B opens at 9.");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title view has the appcompat support library's alertTitle id.
        assertEquals("Doors open", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Hall B opens at 9.", text(dialog, android.R.id.message));
    }

    @Test
    public void aPushWithNoActivityOpenIsASystemNotificationWhoseTapOpensMainActivity() throws Exception {
        // With no current activity the push must take the notification path instead of a dialog.
        Controller.getInstance().setCurrentActivity(null);
        deliver("type", "general", "title", "Doors open", "message", "Hall B opens at 9.");

        Context context = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Doors open", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hall B opens at 9.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(ShadowDialog.getLatestDialog());
        // Firing the content intent must start MainActivity.
        shown.get(0).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushOfAnUnknownTypeIsLoggedAsInvalidAndShowsNothing() throws Exception {
        deliver("type", "raffle", "title", "Win", "message", "Draw at noon.");

        assertTrue(logged(MeaFirebaseMessagingService.Companion.getTAG(), "received invalid push"));
        assertNothingShown();
    }

    @Test
    public void aPushWithoutDataIsReportedToSentryAndShowsNothing() throws Exception {
        deliver();

        assertTrue(logged("Sentry", "FATAL FCM: NULL on intent Extras - no push payload"));
        assertNothingShown();
    }

    private void deliver(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so they must come in pairs.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Calls the handler directly, as the Firebase runtime would; idling the main looper then
        // runs whatever it posted.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNothingShown() throws Exception {
        assertNull(ShadowDialog.getLatestDialog());
        // No work tagged with PushWorker's class name may be queued.
        assertTrue(WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(PushWorker.class.getName()).get().isEmpty());
    }

    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A prefix match, so a message may carry more text after the expected start.
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private static CharSequence text(Dialog dialog, int id) {
        // Assumes the view is a TextView; toString drops any styling from the text.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
