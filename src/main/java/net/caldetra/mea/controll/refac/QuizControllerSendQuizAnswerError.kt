package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

/**
 * Only the status code is passed on; error details and alreadyHandled are ignored.
 */
fun sendQuizAnswerError(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean, errorHandler: (Int) -> Unit) {
    errorHandler(code)
}
