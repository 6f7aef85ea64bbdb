package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.database.customQueries.PersonQueries
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import org.json.JSONObject

/**
 * Syncs the user's own data (favourites, notes) with the CMS.
 */
object UserDataController {

    /**
     * Marks the user's data for the next sync; for a logged-in user it sends the favourites added
     * and removed on this device, and the user's favourites the CMS answers become this device's.
     */
    fun syncUserData() {
        GlobalPreferences.getInstance().setUserDataSync()
        if (!UserManager.isLoggedIn()) {
            return
        }
        val queries = PersonQueries()
        val call = PCall(NetworkController.api.syncUserData(mapOf("added" to queries.addedPersonFavs, "removed" to queries.removedPersonFavs)))
        call.onSuccess { _, data ->
            val favorites = JSONObject(data).getJSONArray("favorites")
            queries.updateMyPersonFavs(List(favorites.length()) { favorites.getString(it) })
        }
        call.enqueue()
    }
}
