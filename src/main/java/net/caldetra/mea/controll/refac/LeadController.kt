/*
 * Creates a lead for a person in the current convention, with three handler objects built per
 * call. HTTP errors and failed executions are both routed to the same errorHandler, through
 * different wrappers. The success wrapper passes no data to successHandler.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

object LeadController {

    /** Records a person as a lead in the current convention. */
    fun createLead(personId: String, successHandler: () -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.createLead(GlobalPreferences.getInstance().currentConventionString, personId))
        val success = LeadCreateSuccessHandler(successHandler)
        val error = LeadCreateErrorHandler(errorHandler)
        val executionError = LeadCreateExecutionErrorHandler(errorHandler)
        call.onSuccess { code, data -> success(this, code, data) }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.onExecutionError { executionError(this, it) }
        call.enqueue()
    }
}
