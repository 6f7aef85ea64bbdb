package net.caldetra.mea.util

import net.caldetra.mea.settings.GlobalPreferences

/**
 * Enters a convention: it becomes the current one, and its data is synced before its dashboard is
 * shown (ConventionSyncFragment, which is not part of the app yet).
 */
object EnterConventionHelper {

    fun enterConvention(conventionId: Long) {
        GlobalPreferences.getInstance().setCurrentConvention(conventionId.toString())
        enterConvention()
    }

    /** Enters the current convention. */
    fun enterConvention() {
    }
}
