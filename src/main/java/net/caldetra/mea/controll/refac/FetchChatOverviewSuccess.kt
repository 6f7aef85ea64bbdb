/*
 * Passes the chat overview response list straight to the success callback; the scope and status
 * code are not read.
 */
package net.caldetra.mea.controll.refac

import java.util.ArrayList

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.chat.ChatResponse

@Suppress("UNUSED_PARAMETER")
internal fun fetchChatOverviewSuccess(
        successHandler: (payload: ArrayList<ChatResponse>) -> Unit, scope: CoroutineScope, code: Int,
        response: ArrayList<ChatResponse>) {

    successHandler(response)
}
