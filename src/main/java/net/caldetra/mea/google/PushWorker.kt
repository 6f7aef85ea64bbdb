package net.caldetra.mea.google

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import net.caldetra.mea.controll.NotificationController
import net.caldetra.mea.model.dataStructures.PushData
import net.caldetra.mea.util.Log
import net.caldetra.mea.util.Mapper

/**
 * Shows a push message that MeaFirebaseMessagingService queued: reads the PushData JSON under "key.Push"
 * and shows it as a notification on the main thread.
 */
class PushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        val TAG = "PushWorker"
        val KEY_PUSH = "key.Push"
    }

    override fun doWork(): Result {
        val pushData = Mapper.defGson.fromJson(inputData.getString(KEY_PUSH), PushData::class.java)
        if (pushData == null) {
            Log.w(TAG, "no push in the work's input")
            return Result.failure()
        }
        Handler(Looper.getMainLooper()).post {
            NotificationController()
                    .setType(pushData.type)
                    .setTitle(pushData.title)
                    .setMessage(pushData.message)
                    .setPositiveButtonText(applicationContext.getString(android.R.string.ok))
                    .show()
        }
        return Result.success()
    }
}
