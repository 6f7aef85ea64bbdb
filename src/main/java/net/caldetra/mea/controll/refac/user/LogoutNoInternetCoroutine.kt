/*
 * Reports a logout execution failure to an optional callback as a network error, with code 0 and
 * no error object.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

internal class LogoutNoInternetCoroutine(
        private val errorHandler: ((errorCode: Int, error: PError?, isNetwork: Boolean) -> Unit)?) {

    operator fun invoke(scope: CoroutineScope, executionError: eExecutionError) {
        // Other execution errors, or a null handler, produce no callback.
        when (executionError) {
            eExecutionError.NO_INTERNET -> {
                errorHandler?.invoke(0, null, true)
            }
        }
    }
}
