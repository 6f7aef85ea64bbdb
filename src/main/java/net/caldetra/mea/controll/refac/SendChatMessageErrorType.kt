package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

internal fun sendChatMessageErrorType(
        errorHandler: (clientId: Int, payload: PError?, noInternet: Boolean) -> Unit,
        scope: CoroutineScope,
        errorType: eExecutionError) {
    // Only NO_INTERNET reaches the handler, with clientId 0 and no payload.
    when (errorType) {
        eExecutionError.NO_INTERNET -> errorHandler(0, null, true)
    }
}
