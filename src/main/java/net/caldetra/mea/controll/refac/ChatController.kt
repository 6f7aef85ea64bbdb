/*
 * Wraps each chat request for the current convention in a PCall, attaches the given handlers and
 * enqueues it. The convention id is read again for every request, so switching conventions affects
 * the next call. The result functions it passes to are not shown here, and chatDetail can only be
 * replaced from outside through onChatDetailSuccess.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.chat.ChatMessageResponse
import net.caldetra.mea.model.refac.chat.ChatResponse
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences
import java.util.ArrayList

/**
 * The chats of the current convention: overview, one chat, sending a message and the chat sync.
 */
object ChatController {

    /** The messages of the chat fetched last. */
    var chatDetail: ArrayList<ChatResponse> = ArrayList()
        /**
         * Only onChatDetailSuccess replaces the list; readers get the latest instance assigned
         * there.
         */
        private set

    private val conventionId get() = GlobalPreferences.getInstance().currentConventionString

    /**
     * Both HTTP errors and failed executions end in doneHandler; successHandler is only reached
     * through fetchChatOverviewSuccess.
     */
    fun fetchChatOverview(successHandler: (ArrayList<ChatResponse>) -> Unit, doneHandler: () -> Unit) {
        val call = PCall(NetworkController.api.fetchChatOverview(conventionId))
        call.onSuccess { code, data -> fetchChatOverviewSuccess(successHandler, this, code, data) }
        call.onError { code, error, handled -> fetchChatOverviewDone(doneHandler, this, code, error, handled) }
        call.onExecutionError { fetchChatOverviewError(doneHandler, this, it) }
        call.enqueue()
    }

    fun fetchChat(partnerId: String, successHandler: (ArrayList<ChatResponse>) -> Unit) {
        val call = PCall(NetworkController.api.fetchChat(conventionId, partnerId))
        call.onSuccess { code, data -> fetchChatSuccess(successHandler, this, code, data) }
        call.enqueue()
    }

    fun onChatDetailSuccess(response: ArrayList<ChatResponse>) {
        chatDetail = response
    }

    /** clientId is the message's id on this device, handed back with the answer. */
    fun sendChatMessage(partnerId: String, clientId: Int, message: String, successHandler: (Int, ChatMessageResponse) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.sendChatMessage(conventionId, partnerId, message))
        // The HTTP code is dropped here and the device-side clientId is passed on instead, so the
        // caller can match the answer to its pending message.
        call.onSuccess { _, data -> sendChatMessageSuccess(successHandler, this, clientId, data) }
        call.onError { code, error, handled -> sendChatMessageError(errorHandler, this, code, error, handled) }
        // Errors and failed executions both reach the same errorHandler, through two different
        // functions.
        call.onExecutionError { sendChatMessageErrorType(errorHandler, this, it) }
        call.enqueue()
    }

    fun syncChat(successHandler: () -> Unit, errorHandler: () -> Unit) {
        val call = PCall(NetworkController.api.syncChat(conventionId))
        call.onSuccess { code, data -> syncChatSuccess(successHandler, this, code, data) }
        call.onError { code, error, handled -> syncChatError(errorHandler, this, code, error, handled) }
        call.onExecutionError { syncChatErrorType(errorHandler, this, it) }
        call.enqueue()
    }

    /**
     * Only a successful answer is handed on, to the function of the same name that takes the
     * response.
     */
    fun syncChatForPartner(partnerId: String) {
        val call = PCall(NetworkController.api.syncChatForPartner(conventionId, partnerId))
        call.onSuccess { code, data -> syncChatForPartner(this, code, data) }
        call.enqueue()
    }
}
