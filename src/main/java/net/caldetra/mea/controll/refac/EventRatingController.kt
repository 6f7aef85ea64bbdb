/*
 * Sends a rating request for an event of the given convention. The result goes through a success
 * and an error handler object created per call. Only HTTP success and error are wired; no
 * execution-error handler is set.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.event.EventRatingRequest
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall

object EventRatingController {

    fun sendEventRating(conventionId: String, request: EventRatingRequest, successHandler: (String) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.sendEventRating(conventionId, request))
        val success = EventRatingSuccessHandler(successHandler)
        val error = EventRatingErrorHandler(errorHandler)
        call.onSuccess { code, data -> success(this, code, data) }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.enqueue()
    }
}
