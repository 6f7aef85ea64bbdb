/*
 * Reacts to a failed global configuration call by passing an empty string to
 * ConfigController.resetVersionCode, then invoking errorHandler.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.PCall

fun CoroutineScope.fetchGlobalConfigCallError(call: PCall<String>, errorHandler: () -> Unit, code: Int, error: PError?, alreadyHandled: Boolean) {
    ConfigController.resetVersionCode("");
    errorHandler.invoke();
}
