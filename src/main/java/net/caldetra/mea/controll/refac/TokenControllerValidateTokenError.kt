package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.PError

internal inline fun validateTokenError(errorHandler: (Int, PError?, Boolean) -> Unit,
        code: Int, error: PError?, alreadyHandled: Boolean) {
    // The incoming alreadyHandled is dropped; errorHandler always receives false here.
    errorHandler(code, error, false)

}
