package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.settings.GlobalPreferences

/**
 * Syncs the user's own data (favourites, notes) with the CMS.
 */
object UserDataController {

    /** Marks the user's data for the next sync. */
    fun syncUserData() {
        GlobalPreferences.getInstance().setUserDataSync()
    }
}
