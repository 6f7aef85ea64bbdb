/*
 * Handles an execution error of the global configuration call the same way: resetVersionCode with
 * an empty string, then errorHandler.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.network.core.eExecutionError

fun CoroutineScope.fetchGlobalConfigExecutionError(call: PCall<String>, errorHandler: () -> Unit, error: eExecutionError) {
    ConfigController.resetVersionCode("");
    errorHandler.invoke();
}
