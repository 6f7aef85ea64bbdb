package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.StatusResponse

internal class LogoutSuccessCoroutine (
    private val successHandler: (() -> Unit)?) {
    operator fun invoke(scope: CoroutineScope, code: Int, response: StatusResponse) {
        // Code and response are ignored; a null handler makes this a no-op.
        successHandler?.invoke()
    }
}
