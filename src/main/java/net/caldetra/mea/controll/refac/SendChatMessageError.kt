/*
 * Relays a send-message failure to the error handler with its code and error, passing noInternet
 * as false; alreadyHandled is ignored.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

@Suppress("UNUSED_PARAMETER")
internal fun sendChatMessageError(
        errorHandler: (code: Int, error: PError?, noInternet: Boolean) -> Unit,
        scope: CoroutineScope,
        code: Int,
        error: PError?,
        alreadyHandled: Boolean) {

    errorHandler(code, error, false)
}
