package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

fun CoroutineScope.fetchConventionConfigError(conventionId: String, errorHandler: () -> Unit, code: Int, error: PError?, alreadyHandled: Boolean) {
    // Runs on every failure. The code, error and alreadyHandled arguments are ignored.
    ConfigController.resetVersionCode(conventionId);
    errorHandler.invoke();
}
