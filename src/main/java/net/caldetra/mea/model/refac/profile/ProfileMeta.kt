package net.caldetra.mea.model.refac.profile

class ProfileMetaDummy(val metaFieldId: Long? = null, val dataValue: String? = null)
