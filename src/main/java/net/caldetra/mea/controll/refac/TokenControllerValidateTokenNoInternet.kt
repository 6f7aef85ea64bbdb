/*
 * Forwards only the no-internet failure of a token validation to the error handler.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

internal inline fun validateTokenNoInternet(errorHandler: (Int, PError?, Boolean) -> Unit,
        error: eExecutionError) {
    when (error) {
        // Passes code 0, no PError and true; every other error is ignored.
        eExecutionError.NO_INTERNET -> errorHandler(0, null, true)
        else -> {
        }
    }

}
