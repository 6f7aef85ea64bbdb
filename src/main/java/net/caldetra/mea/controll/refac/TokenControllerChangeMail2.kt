package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.PError

internal inline fun tokenControllerChangeMail2(errorHandler: (Int, PError?, Boolean) -> Unit,
        i: Int, e: PError?, z: Boolean) {
    // The incoming flag z is dropped; errorHandler always receives false here.
    errorHandler(i, e, false)

}
