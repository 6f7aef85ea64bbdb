package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

suspend internal fun CoroutineScope.triggerForgotPasswordError(errorHandler: (Int, PError?, Boolean) -> Unit, code: Int, error: PError?, alreadyHandled: Boolean) {
    // Unlike sendNewPasswordError, this passes the raw code through. The incoming alreadyHandled is ignored.
    errorHandler(code, error, false)
}
