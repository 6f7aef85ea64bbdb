/*
 * Passes the forgot-password StatusResponse to the success handler, which receives only the data
 * and not the code.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.StatusResponse

suspend internal fun CoroutineScope.triggerForgotPasswordSuccess(successHandler: (StatusResponse) -> Unit, code: Int, data: StatusResponse) {
    successHandler(data)
}
