package net.caldetra.mea.model.refac.profile

import java.io.Serializable

/**
 * The user's profile as the CMS sends it: person id, groups, tags and the chat, mail and
 * visibility flags ("yes"/"no").
 */
class Profile : Serializable {
    var personId: String? = null
    var groups: List<String> = ArrayList()
    var hasTags: List<String>? = null
    var searchTags: List<String>? = null
    var chat: String? = null
    var emailFlag: String? = null
    var visible: String? = null
}
