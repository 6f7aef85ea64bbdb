package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

class DeleteAccountError(private val errorHandler: (Int, PError?, Boolean) -> Unit) {

    suspend operator fun invoke(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean) {
        // The alreadyHandled flag is dropped; the handler always receives false here.
        errorHandler(code, error, false)
    }

}
