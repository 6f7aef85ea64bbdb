/*
 * Handles a failed persons fetch for one convention by passing only the status code on; scope,
 * error and alreadyHandled go unused.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

fun fetchPersonsError(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean, conventionId: String, errorHandler: (Int) -> Unit) {
    // Runs before errorHandler is called.
    PersonController.resetVersionCode(conventionId)
    errorHandler(code)
}
