package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

@Suppress("UNUSED_PARAMETER")
internal fun sendChatMessageError(
        errorHandler: (clientId: Int, payload: PError?, noInternet: Boolean) -> Unit,
        scope: CoroutineScope,
        clientId: Int,
        payload: PError?,
        noInternet: Boolean) {

    // This handler is always told the internet was available; offline arrives through
    // sendChatMessageErrorType.
    errorHandler(clientId, payload, false)
}
