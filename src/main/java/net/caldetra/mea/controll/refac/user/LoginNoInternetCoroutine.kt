/*
 * Reports a login execution failure to the error callback as a network case, with code 0, a null
 * error and isNetwork true.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

internal class LoginNoInternetCoroutine (
        private val errorHandler: (errorCode: Int, error: PError?, isNetwork: Boolean) -> Unit) {

    operator fun invoke(scope: CoroutineScope, executionError: eExecutionError) {
        // Only NO_INTERNET calls the handler; any other execution error returns without calling
        // it.
        when (executionError) {
            eExecutionError.NO_INTERNET -> {
                errorHandler.invoke(0, null, true)
            }
        }
    }
}
