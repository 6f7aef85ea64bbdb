/*
 * Forwards a no-internet execution error to the error handler supplied at construction.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

class DeleteAccountNoInternet(private val errorHandler: (Int, PError?, Boolean) -> Unit) {

    suspend operator fun invoke(scope: CoroutineScope, error: eExecutionError) {
        when (error) {
            // Reports code 0, a null error and true; any other error value is ignored.
            eExecutionError.NO_INTERNET -> errorHandler.invoke(0, null, true)
        }
    }

}
