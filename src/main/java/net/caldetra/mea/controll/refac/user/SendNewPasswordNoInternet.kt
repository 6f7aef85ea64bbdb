/*
 * Reports a missing connection during the new-password request to the error handler.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.network.core.eExecutionError

suspend internal fun CoroutineScope.sendNewPasswordNoInternet(errorHandler: (Int, Nothing?, Boolean) -> Unit, error: eExecutionError) {
    when(error){
        // Other error values match no branch, so the handler is not called.
        eExecutionError.NO_INTERNET -> errorHandler(0, null, true)
    }
}
