package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.chat.ChatSyncResult
import net.caldetra.mea.settings.GlobalPreferences

/**
 * Same flag reset as syncChatSuccess, but there is no handler and the response goes unread.
 */
internal fun syncChatForPartner(scope: CoroutineScope, code: Int, response: ChatSyncResult) {
    // clear the pending chat sync migration flag after a successful sync
    if (GlobalPreferences.getInstance().needChatSyncMig()) {
        GlobalPreferences.getInstance().resetChatSyncMig()
    }
}
