package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.controll.GamificationController
import net.caldetra.mea.model.refac.scanner.RankingProfile
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.util.Mapper

import org.json.JSONObject

/**
 * Success handler for sending an event rating.
 */
internal class EventRatingSuccessHandler {

    /**
     * Always receives the unchanged response string, even when the ranking step failed or was
     * skipped.
     */
    private val successHandler: (String) -> Unit

    constructor(successHandler: (String) -> Unit) {
        this.successHandler = successHandler
    }

    /**
     * Handler for event rating success responses.
     *
     * Actions performed on success:
     * 1. If user is logged in AND ranking enabled:
     *    - Extract "profile" field from JSON response
     *    - Deserialize to RankingProfile
     *    - Call GamificationController.handleRankingProfile()
     *    - Exceptions while doing so are only printed
     * 2. Call original successCallback with full response data
     *
     * @param scope Coroutine scope for execution context
     * @param code Status code
     * @param data JSON response data string
     */
    suspend operator fun invoke(scope: CoroutineScope, code: Int, data: String) {
        // Handle ranking if user is logged in and ranking enabled
        if (UserManager.isLoggedIn() && GlobalPreferences.getInstance().isRankingEnabled) {
            // Any failure while parsing the response or handling the ranking profile is caught
            // below and only printed, so successHandler still runs.
            try {
                val profile = JSONObject(data).optJSONObject("profile")
                Mapper.gson.fromJson(profile.toString(), RankingProfile::class.java).let {
                    GamificationController.handleRankingProfile(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Call original success callback
        successHandler(data)
    }
}
