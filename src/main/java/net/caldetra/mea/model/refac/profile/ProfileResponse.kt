package net.caldetra.mea.model.refac.profile

import java.io.Serializable

/**
 * The CMS's answer to a saved profile or a log-in: the session identifier, the refresh token and
 * the stored profile.
 */
class ProfileResponse(var identifier: String = "", var refreshToken: String? = null, var profile: Profile? = null) : Serializable {

    fun mapToDb() {
        profile?.mapToDb()
    }
}
