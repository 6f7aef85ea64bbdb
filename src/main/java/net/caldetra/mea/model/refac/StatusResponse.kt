package net.caldetra.mea.model.refac

/**
 * The CMS's answer to a call that returns no data.
 */
class StatusResponse(var status: String? = null)
