package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

/**
 * Error handler for lead creation failures.
 */
internal class LeadCreateErrorHandler {

    /**
     * The third argument marks a connectivity failure. This handler always passes false, while
     * LeadCreateExecutionErrorHandler passes true for NO_INTERNET.
     */
    private val errorHandler: (Int, PError?, Boolean) -> Unit

    constructor(errorHandler: (Int, PError?, Boolean) -> Unit) {
        this.errorHandler = errorHandler
    }

    /**
     * Handler for lead creation failure responses.
     *
     * Calls errorHandler(code, error, false).
     *
     * @param scope Coroutine scope for execution context
     * @param code Status code
     * @param error Error details (may be null)
     * @param alreadyHandled Error flag (not used in this context)
     */
    suspend operator fun invoke(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean) {
        // Call error handler callback
        errorHandler(code, error, false)
    }
}
