package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

@Suppress("UNUSED_PARAMETER")
internal fun fetchChatOverviewDone(
        doneHandler: () -> Unit,
        scope: CoroutineScope,
        code: Int,
        error: PError?,
        alreadyHandled: Boolean) {
    // The callback runs whatever the code or error is.
    doneHandler()
}
