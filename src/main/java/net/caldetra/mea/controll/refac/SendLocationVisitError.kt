package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal class SendLocationVisitError(private val errorHandler: (Int) -> Unit) {

    suspend fun invoke(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean) {
        // Handler gets only the code; error and alreadyHandled are dropped.
        errorHandler(
            code
        )
    }

}
