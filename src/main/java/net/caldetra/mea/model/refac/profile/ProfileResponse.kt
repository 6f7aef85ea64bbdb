package net.caldetra.mea.model.refac.profile

import java.io.Serializable

/**
 * A login answer of the CMS with the user's profile.
 */
class ProfileResponse : Serializable {
    var profile: Profile? = null
}
