/*
 * Copies the rank and score of a ranking result into the current user's profile for the current
 * convention and saves it. The profile is looked up by the current convention string joined with
 * the user id; if no profile is found, nothing changes.
 */
package net.caldetra.mea.controll

import net.caldetra.mea.model.refac.scanner.RankingProfile
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserPreferences

/**
 * The user's ranking in the current convention, kept in their convention profile.
 */
object GamificationController {

    fun handleRankingProfile(rankingProfile: RankingProfile) {
        val dao = DatabaseController.getDaoSession().conventionProfileDao
        dao.load(GlobalPreferences.getInstance().currentConventionString + UserPreferences.getCurrentUserId())?.let {
            it.rank = rankingProfile.rank
            it.score = rankingProfile.score
            dao.update(it)
        }
    }
}
