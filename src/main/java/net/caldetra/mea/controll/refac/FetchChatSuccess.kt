/*
 * Forwards the chat responses to ChatController.onChatDetailSuccess and then to the success
 * callback, in that order; the scope and code go unused.
 */
package net.caldetra.mea.controll.refac

import java.util.ArrayList

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.chat.ChatResponse

@Suppress("UNUSED_PARAMETER")
internal fun fetchChatSuccess(
        successHandler: (chatResponse: ArrayList<ChatResponse>) -> Unit, scope: CoroutineScope,
        code: Int, response: ArrayList<ChatResponse>) {

    ChatController.onChatDetailSuccess(response)
    successHandler(response)
}
