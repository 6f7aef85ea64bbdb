package net.caldetra.mea.model.refac.general.user

/**
 * A change of the account's mail address.
 */
class AccountChangeData(var email: String? = null)
