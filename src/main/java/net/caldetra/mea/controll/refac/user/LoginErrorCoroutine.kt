/*
 * Passes a login failure to the shared error callback with the code and error unchanged and
 * isNetwork set to false.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal class LoginErrorCoroutine (
        private val errorHandler: (errorCode: Int, error: PError?, isNetwork: Boolean) -> Unit) {
    /**
     * Scope and alreadyHandled are not used.
     */
    operator fun invoke(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean) {
        errorHandler.invoke(code, error, false)
    }
}
