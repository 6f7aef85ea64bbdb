package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal class SendLocationVisitError(private val errorHandler: (Int) -> Unit) {

    suspend fun invoke(scope: CoroutineScope, identifier: Int, error: PError?, cancelled: Boolean) {
        // Handler gets only the identifier; error and cancellation are dropped.
        errorHandler(
            identifier
        )
    }

}
