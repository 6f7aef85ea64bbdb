package net.caldetra.mea.network.core

import net.caldetra.mea.model.refac.PError

/**
 * The HTTP code and parsed error body of a call that ended with an HTTP error.
 */
class ErrorResult(val httpCode: Int, val error: PError?)
