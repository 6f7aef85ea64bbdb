/*
 * Each fetch builds a PCall, routes success to a storing step and routes errors to the error
 * handlers, then enqueues it. The programme is written to the database before the caller's success
 * handler runs. On an error the programme fetch sets the offline version to -1, while
 * resetVersionCode does the same for the config version.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.database.ProgramData
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

/**
 * Fetches and stores the global configuration ("") and a convention's configuration and
 * programme; a failed fetch resets that version code, so the next sync fetches it again.
 */
object ConfigController {

    fun fetchGlobalConfig(successHandler: (String) -> Unit, errorHandler: () -> Unit) {
        val call = PCall(NetworkController.api.fetchGlobalConfig())
        call.onSuccess { code, data -> fetchGlobalConfigSuccess(code, data, successHandler) }
        // Unlike the convention fetch, the global config's error functions also receive the call
        // itself.
        call.onError { code, error, handled -> fetchGlobalConfigCallError(call, errorHandler, code, error, handled) }
        call.onExecutionError { fetchGlobalConfigExecutionError(call, errorHandler, it) }
        call.enqueue()
    }

    fun fetchConventionConfig(conventionId: String, successHandler: (String) -> Unit, errorHandler: () -> Unit) {
        val call = PCall(NetworkController.api.fetchConventionConfig(conventionId))
        call.onSuccess { code, data -> fetchConventionConfigSuccess(conventionId, successHandler, code, data) }
        call.onError { code, error, handled -> fetchConventionConfigError(conventionId, errorHandler, code, error, handled) }
        // A failed execution is passed on as code 0 with no error and counts as handled.
        call.onExecutionError { fetchConventionConfigError(conventionId, errorHandler, 0, null, true) }
        call.enqueue()
    }

    /** The convention's programme, stored through ProgramData. */
    fun fetchProgramData(conventionId: String, successHandler: (String) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.fetchProgramData(conventionId))
        call.onSuccess { _, data ->
            ProgramData().insertProgramData(data, conventionId.toLong())
            successHandler(data)
        }
        call.onError { code, _, _ ->
            GlobalPreferences.getInstance().setVersionOffline(-1, conventionId)
            errorHandler(code)
        }
        call.onExecutionError {
            GlobalPreferences.getInstance().setVersionOffline(-1, conventionId)
            errorHandler(0)
        }
        call.enqueue()
    }

    fun resetVersionCode(conventionId: String) {
        GlobalPreferences.getInstance().setVersionConfig(-1, conventionId)
    }
}
