/*
 * Adapts the four-argument error callback to a handler that takes only the status code, ignoring
 * scope, error and alreadyHandled.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.PError

internal class SendEventQuestionError(private val errorHandler: (statusCode: Int) -> Unit) :
    (CoroutineScope, Int, PError?, Boolean) -> Unit {
    override operator fun invoke(
        scope: CoroutineScope,
        statusCode: Int,
        error: PError?,
        alreadyHandled: Boolean
    ) {
        errorHandler.invoke(statusCode)
    }
}
