/*
 * Passes the client id and the message response, both unchanged, to the success callback; the
 * scope is not used.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.chat.ChatMessageResponse

@Suppress("UNUSED_PARAMETER")
internal fun sendChatMessageSuccess(
        successHandler: (clientId: Int, response: ChatMessageResponse) -> Unit, scope: CoroutineScope, clientId: Int,
        response: ChatMessageResponse) {
    successHandler(clientId, response)
}
