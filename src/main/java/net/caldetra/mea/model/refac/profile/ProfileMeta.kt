package net.caldetra.mea.model.refac.profile

import com.google.gson.annotations.SerializedName
import net.caldetra.mea.model.greenDao.PersonMetaFields

/**
 * A meta field value of a person as the CMS sends it ("id", "person_id", "meta_field_id",
 * "value"); stored through PersonMetaFieldsDao once mapToDb() has moved the values into the
 * entity's columns.
 */
class ProfileMeta : PersonMetaFields() {

    @SerializedName("meta_field_id")
    var metaFieldId: Long? = null

    @SerializedName("value")
    var value: String? = null

    fun mapToDb() {
        metaField_id = metaFieldId
        dataValue = value
    }
}

/**
 * A meta field value as the app sends it with a profile update.
 */
class ProfileMetaDummy(
        @SerializedName("meta_field_id") val metaFieldId: Long?,
        @SerializedName("value") val value: String?)

/** The plain form of the stored value, as sent with a profile update. */
fun ProfileMeta.getDummy() = ProfileMetaDummy(metaField_id, dataValue)
