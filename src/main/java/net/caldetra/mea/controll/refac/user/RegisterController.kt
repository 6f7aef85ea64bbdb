/*
 * Sends a registration request and passes its success, HTTP-error and execution-error outcomes,
 * each with the caller's matching handler, to registerSuccess, registerFailure and
 * handleRegisterError.
 */
package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.StatusResponse
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall

object RegisterController {

    /** Registers an account; the CMS then mails the token that confirms it. */
    fun register(email: String, password: String, passwordConfirm: String, successHandler: (StatusResponse) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.register(email, password, passwordConfirm))
        call.onSuccess { code, data -> registerSuccess(successHandler, this, code, data) }
        call.onError { code, e, handled -> registerFailure(errorHandler, this, code, e, handled) }
        // Every kind of execution error reaches handleRegisterError, which receives the error
        // value unfiltered.
        call.onExecutionError { handleRegisterError(errorHandler, this, it) }
        call.enqueue()
    }
}
