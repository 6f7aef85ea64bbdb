/*
 * Receives Firebase Cloud Messaging messages and passes each usable data payload to a background
 * PushWorker. The payload's type entry is mapped to an eNotificationType, wrapped with the full
 * data map in a PushData, serialized to JSON with Mapper.defGson and enqueued as a one-time
 * WorkManager job. Payloads without a known type are only logged, while empty data maps are logged
 * and reported to Sentry as fatal.
 */
package net.caldetra.mea.google

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.joshdholtz.sentry.Sentry
import java.util.HashMap
import net.caldetra.mea.constants.NotificationConst
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.model.dataStructures.PushData
import net.caldetra.mea.util.Log
import net.caldetra.mea.util.Mapper
import net.caldetra.mea.util.Utils
import org.json.JSONObject

class MeaFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        val TAG = "MeaFirebaseMessagingService"
        val MESSAGE_ID = "message_id"
        val MIN_INTERVAL = 3000
        val TYPE = "type"
        val PUSH_EXTRAS_DATA = "data"
        val PUSH_EXTRAS_MESSAGE = "message"
        val CONVENTION_ID = "convention_id"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "On message received")

        remoteMessage.let {

            // An empty data map skips parsing and goes to the Sentry report below.
            if (it.data.size > 0) {


                // With no current activity, the controller environment is initialized before the
                // push is parsed and queued.
                if (Controller.getInstance().currentActivity == null) {
                    Controller.getInstance().initEnvironment()
                }

                val pushData = extractPushData(remoteMessage = it)

                pushData.let { _pushData ->
                    if (_pushData != null && !_pushData.inValidPush) {
                        startWork(pushData = _pushData)
                    } else {
                        Log.w(TAG, "received invalid push")
                    }
                }

            } else {
                Log.e(TAG, "FCM: no push payload")
                sendSentry(it.data)
            }
        }
    }



    private fun extractPushData(remoteMessage: RemoteMessage): PushData? {
        // A missing or unknown type gives null, which is logged as an invalid push.
        val type = determinePushType(pushType = remoteMessage.data[TYPE])

        return type?.let {
            PushData(type, remoteMessage.data, null)
        }
    }

    private fun determinePushType(pushType: String?): NotificationConst.eNotificationType? {
        return pushType?.let {
            // "general" is read as "push", and the type is upper-cased before the enum lookup, so
            // "general" is looked up as "PUSH".
            val type = if (pushType == "general") "push" else pushType
            Utils.getEnumFromString(NotificationConst.eNotificationType::class.java, type.toUpperCase())
        }
    }


    private fun startWork(pushData: PushData) {
        val jsonStr = Mapper.defGson.toJson(pushData)
        // The whole PushData travels as one JSON string under PushWorker.KEY_PUSH, so the worker
        // must read that key.
        val data = Data.Builder().putAll(mapOf(PushWorker.KEY_PUSH to jsonStr)).build()
        val request = OneTimeWorkRequest.Builder(PushWorker::class.java)
                .setInputData(data)
                .build()

        WorkManager.getInstance().enqueue(request)

        Log.w(TAG, "Queuing job")
    }

    private fun debugOutput(json: JSONObject, receivedMsg: HashMap<String, Long>) {
    }

    private fun sendSentry(extras: Map<String, String?>) {

        val sentryEventMessage = "\nExtras $extras"
        val builder = Sentry.SentryEventBuilder()
        // The message carries the data map's string form after a newline.
        builder.setMessage("FCM: NULL on intent Extras - no push payload" + sentryEventMessage)
        builder.setLevel(Sentry.SentryEventLevel.FATAL)

        Sentry.captureEvent(builder)
    }
}
