package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope

import net.caldetra.mea.model.refac.StatusResponse

/**
 * Success handler for lead creation.
 */
internal class LeadCreateSuccessHandler {

    private val successHandler: () -> Unit

    constructor(successHandler: () -> Unit) {
        this.successHandler = successHandler
    }

    /**
     * Handler for lead creation success responses.
     *
     * Calls the success callback; the response itself is not used.
     *
     * @param scope Coroutine scope for execution context
     * @param code Status code
     * @param data StatusResponse from CMS API
     */
    suspend operator fun invoke(scope: CoroutineScope, code: Int, data: StatusResponse) {
        // The status code and the StatusResponse are ignored. Any response routed here counts as
        // success for the caller.
        successHandler()
    }
}
