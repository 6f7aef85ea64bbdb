/*
 * Sends one question about an event of the current convention and enqueues the request. The
 * handler objects are built once per call and then invoked like functions from the PCall
 * callbacks. A failed execution has no handler attached here.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

object EventQuestionController {

    /** Sends a question to an event of the current convention. */
    fun sendEventQuestion(eventId: Long, question: String, successHandler: (String) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.sendEventQuestion(GlobalPreferences.getInstance().currentConventionString, eventId, question))
        val success = SendEventQuestionSuccess(successHandler)
        val error = SendEventQuestionError(errorHandler)
        call.onSuccess { code, data -> success(this, code, data) }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.enqueue()
    }
}
