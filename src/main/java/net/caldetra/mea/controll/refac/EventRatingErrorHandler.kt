package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.PError

/**
 * Error handler for sending an event rating.
 */
internal class EventRatingErrorHandler {

    private val errorHandler: (Int) -> Unit

    constructor(errorHandler: (Int) -> Unit) {
        this.errorHandler = errorHandler
    }

    /**
     * Handler for event rating failures.
     *
     * Simply notifies the caller of the error code.
     *
     * @param scope Coroutine scope for execution context
     * @param code Status code
     * @param error Error details (not used)
     * @param alreadyHandled Error flag (not used)
     */
    suspend operator fun invoke(scope: CoroutineScope, code: Int, error: PError?, alreadyHandled: Boolean) {
        // Only the status code is passed on. The error details and the alreadyHandled flag are dropped,
        // so callers cannot tell failures apart beyond their code.
        errorHandler(code)
    }
}
