/*
 * Wraps the mail-change and token-validation requests of NetworkController.api in a PCall each and
 * routes every outcome to the caller's handlers through this package's inline helpers. Both
 * requests report server errors with the handled flag false, and a lost connection as code 0, null
 * error and flag true.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.general.register.MailResponse
import net.caldetra.mea.model.refac.general.register.TokenValidationRequest
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall

object TokenController {

    fun changeMail(email: String, successHandler: (MailResponse) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.changeMail(email))
        call.onSuccess { code, data -> changeMailSuccess(successHandler, code, data) }
        call.onError { code, error, handled -> changeMailError(errorHandler, code, error, handled) }
        call.onExecutionError { changeMailNoInternet(errorHandler, it) }
        call.enqueue()
    }

    fun validateToken(request: TokenValidationRequest, successHandler: (MailResponse) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.validateToken(request))
        // The request is passed on as well, because the deep link set on the answer is built from
        // its type and token.
        call.onSuccess { code, data -> validateTokenSuccess(request, successHandler, code, data) }
        call.onError { code, error, handled -> validateTokenError(errorHandler, code, error, handled) }
        call.onExecutionError { validateTokenNoInternet(errorHandler, it) }
        call.enqueue()
    }
}
