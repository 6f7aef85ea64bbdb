/*
 * Calls the done callback on an execution error; the scope and error type go unused.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.network.core.eExecutionError

@Suppress("UNUSED_PARAMETER")
internal fun fetchChatOverviewError(doneHandler: () -> Unit, scope: CoroutineScope, errorType: eExecutionError) {
    doneHandler()
}
