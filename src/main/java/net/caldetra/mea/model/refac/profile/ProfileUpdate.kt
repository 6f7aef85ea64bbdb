package net.caldetra.mea.model.refac.profile

/**
 * The profile fields the app sends to the CMS when the user saves the profile.
 */
class ProfileUpdate {
    var email: String? = null
    var token: String? = null
    var username: String? = null
    var title: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var password: String? = null
    var passwordConfirm: String? = null
    var photo: String? = null
    var meta: List<ProfileMetaDummy>? = null
    var emailFlag: String? = null
    var chat: String? = null
    var hasTags: List<String>? = null
    var searchTags: List<String>? = null
    var visible: String? = null
    var mobile: String? = null
    var conventionSetupCompleteUnixTS: Long? = null
}
