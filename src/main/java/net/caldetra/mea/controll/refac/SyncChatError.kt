/*
 * On a sync failure with a code and error, calls the no-argument error handler and discards those
 * details.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

@Suppress("UNUSED_PARAMETER")
internal fun syncChatError(
        errorHandler: () -> Unit,
        scope: CoroutineScope,
        code: Int,
        error: PError?,
        alreadyHandled: Boolean) {

    errorHandler()
}
