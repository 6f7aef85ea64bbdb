package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.chat.ChatSyncResult
import net.caldetra.mea.settings.GlobalPreferences

@Suppress("UNUSED_PARAMETER")
internal fun syncChatSuccess(successHandler: () -> Unit, scope: CoroutineScope, code: Int, response: ChatSyncResult) {

    // clear the pending chat sync migration flag after a successful sync
    if (GlobalPreferences.getInstance().needChatSyncMig()) {
        GlobalPreferences.getInstance().resetChatSyncMig()
    }
    // This runs after the flag reset, so the handler no longer sees a pending migration.
    successHandler()
}
