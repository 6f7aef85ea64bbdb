package net.caldetra.mea.user

import net.caldetra.mea.model.refac.profile.Profile
import net.caldetra.mea.settings.GlobalPreferences

/**
 * The signed-in user: a user is logged in while a session identifier is stored.
 */
object UserManager {

    fun isLoggedIn(): Boolean = UserPreferences.getSessionIdentifier() != ""

    /** Drops the user's session, preferences and own data, and goes back to the standard user. */
    fun logout() {
        UserPreferences.clearUser()
        GlobalPreferences.getInstance().setNeedProfileDBSync(false)
    }

    /** Uses the preferences of the given user from now on. */
    fun switchUser(userId: String) {
        UserPreferences.initUserPreferences(userId)
    }

    /**
     * Switches to the user's own preferences and keeps the session and the profile there; the
     * profile is copied into the database when a convention is entered next.
     */
    fun login(sessionIdentifier: String, profile: Profile) {
        UserPreferences.initUserPreferences(profile.personId)
        UserPreferences.setSessionIdentifier(sessionIdentifier)
        UserPreferences.setProfile(profile)
        GlobalPreferences.getInstance().setNeedProfileDBSync(true)
    }

    fun updateProfileData(profile: Profile) {
        UserPreferences.setProfile(profile)
    }
}
