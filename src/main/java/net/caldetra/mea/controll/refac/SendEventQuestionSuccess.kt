/*
 * Success callback that, for a logged-in user with ranking enabled, reads the response's profile
 * object into a RankingProfile for GamificationController, then passes the raw data on to the
 * caller in every case.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.controll.GamificationController
import net.caldetra.mea.model.refac.scanner.RankingProfile
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.util.Mapper
import org.json.JSONObject

internal class SendEventQuestionSuccess(private val successHandler: (data: String) -> Unit) :
    (CoroutineScope, Int, String) -> Unit {
    override operator fun invoke(
        scope: CoroutineScope,
        statusCode: Int,
        data: String
    ) {

        if (UserManager.isLoggedIn() && GlobalPreferences.getInstance().isRankingEnabled) {

            // A parse or handling failure is printed and swallowed, so successHandler below still
            // runs.
            try {
                val obj = JSONObject(data)
                val profileString = obj.optJSONObject("profile").toString()
                val profile = Mapper.gson.fromJson(profileString, RankingProfile::class.java)
                GamificationController.handleRankingProfile(profile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        successHandler.invoke(data)
    }
}
