/*
 * Finishes a successful location-visit upload. If the reply has content, it clears the needSync
 * flag on each location in the list and writes them all back. Then, for a logged-in user with
 * ranking enabled, it reads the reply's profile object as a RankingProfile and hands it to
 * GamificationController. Last, it calls the success handler with the raw reply.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.controll.GamificationController
import net.caldetra.mea.model.refac.scanner.RankingProfile
import net.caldetra.mea.model.greenDao.Locations
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.util.Mapper
import net.caldetra.mea.util.Utils
import org.json.JSONObject

internal class SendLocationVisitSuccess(
    private val locationsList: List<Locations>,
    private val successHandler: (String) -> Unit
) {

    suspend fun invoke(scope: CoroutineScope, code: Int, data: String) {
        // When hasContent is false, no flag changes and the handler is not called.
        if (Utils.hasContent(data)) {
            for (location in locationsList) {
                location.needSync = false
            }
            val daoSession = DatabaseController.getDaoSession()
            // updateInTx writes the whole list's changed flags in one greenDAO transaction, so
            // they are stored before any profile handling.
            daoSession.locationsDao.updateInTx(locationsList)
            if (UserManager.isLoggedIn()) {
                if (GlobalPreferences.getInstance().isRankingEnabled) {
                    // A reply that is not JSON or has no profile is only printed, so the handler
                    // still runs for the locations already stored as synced.
                    try {
                        val profileResponse =
                            Mapper.gson.fromJson(JSONObject(data).optJSONObject("profile").toString(), RankingProfile::class.java)
                        GamificationController.handleRankingProfile(profileResponse)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            successHandler(
                data
            )
        }
    }

}
