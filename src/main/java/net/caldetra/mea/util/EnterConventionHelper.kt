package net.caldetra.mea.util

import net.caldetra.mea.controll.ViewController
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.view.fragments.ConventionSyncFragment

/**
 * Enters a convention: it becomes the current one, and its data is synced before its dashboard is
 * shown (ConventionSyncFragment).
 */
object EnterConventionHelper {

    fun enterConvention(conventionId: Long) {
        GlobalPreferences.getInstance().setCurrentConvention(conventionId.toString())
        enterConvention()
    }

    /** Enters the current convention. */
    fun enterConvention() {
        ViewController.getInstance().changeFragment(ConventionSyncFragment(), false, false, true)
    }
}
