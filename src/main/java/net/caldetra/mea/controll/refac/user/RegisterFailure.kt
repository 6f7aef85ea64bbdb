package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal fun registerFailure(
        errorHandler: (Int, PError?, Boolean) -> Unit,
        scope: CoroutineScope,
        i: Int,
        e: PError?,
        z: Boolean) {

    // The incoming z is not passed on; the handler always receives false.
    errorHandler(i, e, false)
}
