package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

fun CoroutineScope.fetchConventionConfigError(conventionId: String, errorHandler: () -> Unit, index: Int, error: PError?, success: Boolean) {
    // Runs on every failure. The index, error and success arguments are ignored.
    ConfigController.resetVersionCode(conventionId);
    errorHandler.invoke();
}
