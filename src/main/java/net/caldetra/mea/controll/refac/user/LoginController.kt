package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.profile.ProfileResponse
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.util.Mapper

object LoginController {

    /** The CMS's answer when the login needs the second factor (202), until it is given. */
    var twoFactorResponse: String? = null
        private set

    fun login(email: String, password: String, successHandler: (Any) -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.login(email, password))
        call.canTriggerSessionRecovery = false
        val success = LoginSuccessCoroutine(successHandler)
        val error = LoginErrorCoroutine(errorHandler)
        val noInternet = LoginNoInternetCoroutine(errorHandler)
        call.onSuccess { code, data -> success(this, code, data) }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.onExecutionError { noInternet(this, it) }
        call.enqueue()
    }

    /** Stores the profile and logs the user in with the session of the answer. */
    fun onLoginSuccess(response: String, successHandler: (Any) -> Unit) {
        val loginResponse = Mapper.gson.fromJson(response, ProfileResponse::class.java)
        twoFactorResponse = null
        ProfileController.onSaveSuccess(loginResponse, false)
        successHandler(loginResponse)
    }

    fun onLogin2FANeeded(response: String) {
        twoFactorResponse = response
    }

    /** Ends the session at the CMS; the user is then logged out on this device. */
    fun logout(successHandler: (() -> Unit)?, errorHandler: ((Int, PError?, Boolean) -> Unit)?) {
        val call = PCall(NetworkController.api.logout())
        val success = LogoutSuccessCoroutine(successHandler)
        val error = LogoutErrorCoroutine(errorHandler)
        val noInternet = LogoutNoInternetCoroutine(errorHandler)
        call.onSuccess { code, data ->
            UserManager.logout()
            success(this, code, data)
        }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.onExecutionError { noInternet(this, it) }
        call.enqueue()
    }
}
