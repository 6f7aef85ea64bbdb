package net.caldetra.mea.model.refac.general.register

/**
 * A token from a mail link and its type.
 */
class TokenValidationRequest(var type: String? = null, var token: String? = null)
