package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

@Suppress("UNUSED_PARAMETER")
internal fun fetchChatOverviewDone(
        it: () -> Unit,
        scope: CoroutineScope,
        eventId: Int,
        payload: PError?,
        hasInternet: Boolean) {
    // The callback runs whatever the payload or connectivity state is.
    it()
}
