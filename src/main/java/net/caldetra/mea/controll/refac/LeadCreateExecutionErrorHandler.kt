package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.eExecutionError

/**
 * Execution error handler for lead creation.
 */
internal class LeadCreateExecutionErrorHandler {

    private val errorHandler: (Int, PError?, Boolean) -> Unit

    constructor(errorHandler: (Int, PError?, Boolean) -> Unit) {
        this.errorHandler = errorHandler
    }

    /**
     * Handler for lead creation execution errors.
     *
     * Error scenarios handled:
     * 1. NO_INTERNET:
     *    - Call errorHandler(0, null, true)
     *
     * 2. Default:
     *    - Call errorHandler(0, null, false)
     *
     * @param scope Coroutine scope for execution context
     * @param executionError Type of execution error that occurred
     */
    suspend operator fun invoke(scope: CoroutineScope, executionError: eExecutionError) {
        // There is no response code or error body: NO_INTERNET reaches the caller as
        // (0, null, true), every other execution error as (0, null, false).
        when (executionError) {
            eExecutionError.NO_INTERNET -> {
                errorHandler(0, null, true)
            }
            else -> {
                errorHandler(0, null, false)
            }
        }
    }
}
