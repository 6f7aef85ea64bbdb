package net.caldetra.mea.model.refac.general.register

/**
 * The mail address a token belongs to, and the deep link the app builds from it.
 */
class MailResponse(var mail: String? = null, var generatedDeepLink: String? = null)
