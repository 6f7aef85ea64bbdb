/*
 * Fetches convention data over the network through PCall, stores non-empty responses with
 * ConventionData and reports the result to the caller's callbacks. The isRunning flag marks a
 * request in flight.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.database.ConventionData
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.network.core.eLoadingType
import net.caldetra.mea.util.Utils

object ConventionController {

    /**
     * Set to true before the call is enqueued and set back to false on success, error or execution
     * error. Nothing here blocks a second fetch while it is true.
     */
    var isRunning = false
        private set

    /**
     * Uses the VIEW loading type and passes no error handler, so the caller learns of a failure
     * only through isRunning.
     */
    fun fetchConventions(successHandler: (data: String) -> Unit) {
        fetchConventions(eLoadingType.VIEW, successHandler, null)
    }

    fun fetchConventions(loadingType: eLoadingType, successHandler: (data: String) -> Unit, errorHandler: (() -> Unit)?) {
        isRunning = true
        val call = PCall(NetworkController.api.fetchConvention())
        call.setLoadingType(loadingType)
        call.canTriggerSessionRecovery = false
        call.onSuccess{_, data ->
            if (Utils.hasContent(data)) {
                ConventionData().insertConventionData(data)
            }
            // Runs even when data is empty. It runs before isRunning is cleared, so the handler
            // still reads true.
            successHandler.invoke(data)
            isRunning = false
        }
        call.onError { _, _, _ ->
            isRunning = false
            errorHandler?.invoke()
        }
        call.onExecutionError { _ ->
            isRunning = false
            errorHandler?.invoke()
        }

        call.enqueue()
    }
}
