package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope

internal class LoginSuccessCoroutine (
        private val successHandler: ((loginResponse: Any) -> Unit)){

    operator fun invoke(scope: CoroutineScope, code: Int, response: String) {
        // Only 200 and 202 are acted on; any other code returns without calling successHandler.
        when (code) {
            200 -> {
                LoginController.onLoginSuccess(response, successHandler)
            }
            // Here we need to handle 2fa auth
            202 -> {
                LoginController.onLogin2FANeeded(response)
            }
        }
    }
}
