/*
 * Sends a failed new-password request to the caller's error handler, after
 * PasswordController.onNewPasswordError maps the code.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

suspend internal fun CoroutineScope.sendNewPasswordError(errorHandler: (Int, PError?, Boolean) -> Unit, code: Int, error: PError?, alreadyHandled: Boolean) {
    // The handler gets the code that onNewPasswordError returns.
    val errorCode = PasswordController.onNewPasswordError(code, error)
    // The third argument is always false on this path.
    errorHandler(errorCode, error, false)
}
