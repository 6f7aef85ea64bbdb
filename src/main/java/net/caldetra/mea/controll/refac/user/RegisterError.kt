/*
 * Turns a network execution error into a call on the register error handler; scope is not used.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

internal fun handleRegisterError(
        errorHandler: (Int, PError?, Boolean) -> Unit,
        scope: CoroutineScope,
        error: eExecutionError) {

    when (error) {
        // Any other error value skips the handler.
        eExecutionError.NO_INTERNET -> errorHandler(0, null, true)
    }
}
