package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

suspend internal fun CoroutineScope.triggerForgotPasswordError(errorHandler: (Int, PError?, Boolean) -> Unit, code: Int, e: PError?, flag: Boolean) {
    // Unlike sendNewPasswordError, this passes the raw code through. The incoming flag is ignored.
    errorHandler(code, e, false)
}
