package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.StatusResponse
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.util.Log

object PasswordController {

    /** Sets a new password with the token the CMS mailed. */
    fun sendNewPassword(token: String, password: String, passwordConfirm: String, successHandler: (StatusResponse) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.sendNewPassword(token, password, passwordConfirm))
        call.onSuccess { code, data -> sendNewPasswordSuccess(successHandler, code, data) }
        call.onError { code, e, handled -> sendNewPasswordError(errorHandler, code, e, handled) }
        call.onExecutionError { sendNewPasswordNoInternet(errorHandler, it) }
        call.enqueue()
    }

    /** Asks the CMS to mail a token for a new password. */
    fun triggerForgotPassword(email: String, successHandler: (StatusResponse) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.triggerForgotPassword(email))
        call.onSuccess { code, data -> triggerForgotPasswordSuccess(successHandler, code, data) }
        call.onError { code, e, handled -> triggerForgotPasswordError(errorHandler, code, e, handled) }
        call.onExecutionError { triggerForgotPasswordNoInternet(errorHandler, it) }
        call.enqueue()
    }

    /** The code the error handler gets: the HTTP code of the rejection, which is logged. */
    fun onNewPasswordError(code: Int, error: PError?): Int {
        Log.w("PasswordController", "new password rejected: $code ${error?.message}")
        return code
    }
}
