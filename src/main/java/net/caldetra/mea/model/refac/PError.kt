package net.caldetra.mea.model.refac

/**
 * The error body the CMS sends with an HTTP error.
 */
class PError(val message: String? = null, val suggestion: String? = null)
