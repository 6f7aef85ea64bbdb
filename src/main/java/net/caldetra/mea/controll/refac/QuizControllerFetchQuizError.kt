package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

/**
 * Only the status code reaches the handler; error and alreadyHandled are dropped.
 */
fun fetchQuizError(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean, errorHandler: (Int) -> Unit) {
    errorHandler(code)
}
