/*
 * Passes a logout failure's code and error to an optional callback and marks it as non-network.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal class LogoutErrorCoroutine(
        private val errorHandler: ((errorCode: Int, error: PError?, isNetwork: Boolean) -> Unit)?) {

    operator fun invoke(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean) {
        // If the handler is null, the error is dropped.
        errorHandler?.invoke(code, error, false)
    }
}
