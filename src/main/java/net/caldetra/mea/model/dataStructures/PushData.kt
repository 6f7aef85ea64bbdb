package net.caldetra.mea.model.dataStructures

import android.os.Bundle
import net.caldetra.mea.constants.NotificationConst
import net.caldetra.mea.google.MeaFirebaseMessagingService

/**
 * A push message as the app shows it: its type, title and text, read from the FCM data map or, for a
 * push that came as intent extras, from those. A push without a text is invalid.
 */
class PushData(val type: NotificationConst.eNotificationType, data: Map<String, String?>?, extras: Bundle?) {

    val title: String? = data?.get(TITLE) ?: extras?.getString(TITLE)
    val message: String? = data?.get(MeaFirebaseMessagingService.PUSH_EXTRAS_MESSAGE)
            ?: extras?.getString(MeaFirebaseMessagingService.PUSH_EXTRAS_MESSAGE)
    val inValidPush: Boolean = message.isNullOrEmpty()

    companion object {
        const val TITLE = "title"
    }
}
