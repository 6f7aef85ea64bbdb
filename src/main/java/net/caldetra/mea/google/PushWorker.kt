/*
 * Runs as a WorkManager job that shows a queued push message. doWork parses the PushData JSON from
 * the input data, posts the display to the main thread and reports success at once, without
 * waiting for the display. If an activity is current when the posted block runs,
 * NotificationController shows the message as a dialog with an OK button. Otherwise a system
 * notification is posted, and tapping it opens MainActivity.
 */
package net.caldetra.mea.google

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import net.caldetra.mea.R
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.controll.NotificationController
import net.caldetra.mea.model.dataStructures.PushData
import net.caldetra.mea.util.Log
import net.caldetra.mea.util.Mapper
import net.caldetra.mea.view.activities.MainActivity

/**
 * Shows a push message that MeaFirebaseMessagingService queued: reads the PushData JSON under "key.Push"
 * and shows it on the main thread: as a dialog over the current activity or, with no activity open, as
 * a system notification whose tap opens MainActivity.
 */
class PushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        val TAG = "PushWorker"
        val KEY_PUSH = "key.Push"
        val CHANNEL_ID = "push"
    }

    override fun doWork(): Result {
        // If the input has no string under the key, fromJson gets null and returns null, which
        // ends the work as failed.
        val pushData = Mapper.defGson.fromJson(inputData.getString(KEY_PUSH), PushData::class.java)
        if (pushData == null) {
            Log.w(TAG, "no push in the work's input")
            return Result.failure()
        }
        // A Worker's doWork runs off the main thread, while dialogs and views must be touched on
        // it.
        Handler(Looper.getMainLooper()).post {
            // Checked when the posted block runs, so an activity closed in between leads to a
            // system notification.
            if (Controller.getInstance().currentActivity == null) {
                showSystemNotification(pushData)
                return@post
            }
            NotificationController()
                    .setType(pushData.type)
                    .setTitle(pushData.title)
                    .setMessage(pushData.message)
                    .setPositiveButtonText(applicationContext.getString(android.R.string.ok))
                    .show()
        }
        return Result.success()
    }

    private fun showSystemNotification(pushData: PushData) {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating one with an existing id
            // again changes nothing.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    applicationContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        val open = Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The work request's id hash is the notification id, so separate pushes get separate
        // notifications unless their hashes match. With request code 0 and FLAG_UPDATE_CURRENT,
        // the notifications share one PendingIntent.
        manager.notify(id.hashCode(), NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.reminder)
                .setContentTitle(pushData.title)
                .setContentText(pushData.message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(applicationContext, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build())
    }
}
