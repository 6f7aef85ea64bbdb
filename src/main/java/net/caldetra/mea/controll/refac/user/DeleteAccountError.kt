package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

class DeleteAccountError(private val errorHandler: (Int, PError?, Boolean) -> Unit) {

    suspend operator fun invoke(prozess: CoroutineScope, methodCode: Int, error: PError?, isServerError: Boolean) {
        // The isServerError flag is dropped; the handler always receives false here.
        errorHandler(methodCode, error, false)
    }

}
