package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

internal fun sendChatMessageErrorType(
        errorHandler: (code: Int, error: PError?, noInternet: Boolean) -> Unit,
        scope: CoroutineScope,
        errorType: eExecutionError) {
    // Only NO_INTERNET reaches the handler, with code 0 and no error.
    when (errorType) {
        eExecutionError.NO_INTERNET -> errorHandler(0, null, true)
    }
}
