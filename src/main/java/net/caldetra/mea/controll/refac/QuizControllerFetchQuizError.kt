package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

/**
 * Only the status code reaches the handler; error and flag are dropped.
 */
fun fetchQuizError(scope: CoroutineScope, code: Int, error: PError?, flag: Boolean, errorHandler: (Int) -> Unit) {
    errorHandler(code)
}
