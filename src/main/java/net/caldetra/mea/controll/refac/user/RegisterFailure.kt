package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal fun registerFailure(
        errorHandler: (Int, PError?, Boolean) -> Unit,
        scope: CoroutineScope,
        code: Int,
        error: PError?,
        alreadyHandled: Boolean) {

    // The incoming alreadyHandled is not passed on; the handler always receives false.
    errorHandler(code, error, false)
}
