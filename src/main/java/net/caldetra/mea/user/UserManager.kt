package net.caldetra.mea.user

/**
 * The signed-in user: a user is logged in while a session identifier is stored.
 */
object UserManager {

    fun isLoggedIn(): Boolean = UserPreferences.getSessionIdentifier() != ""

    /** Drops the user's session, preferences and own data, and goes back to the standard user. */
    fun logout() {
        UserPreferences.clearUser()
    }

    /** Uses the preferences of the given user from now on. */
    fun switchUser(userId: String) {
        UserPreferences.initUserPreferences(userId)
    }
}
