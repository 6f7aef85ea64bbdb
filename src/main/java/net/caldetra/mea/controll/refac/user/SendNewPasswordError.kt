package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

suspend internal fun CoroutineScope.sendNewPasswordError(errorHandler: (Int, PError?, Boolean) -> Unit, code: Int, e: PError?, flag: Boolean) {
    // The handler gets the Int returned by onNewPasswordError rather than the raw HTTP code.
    val errorText = PasswordController.onNewPasswordError(code, e)
    errorHandler(errorText, e, false)
}
