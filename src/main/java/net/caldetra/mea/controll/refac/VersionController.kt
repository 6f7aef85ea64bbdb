/*
 * The two fetch methods each build a PCall for the global or a convention's version request, plus
 * success and error handler objects made from the caller's functions, and pass every callback's
 * values to those objects. saveData stores the parts of a VersionResponse in GlobalPreferences,
 * keyed by convention.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.model.refac.general.VersionResponse
import net.caldetra.mea.model.refac.version.eVersionType
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

/**
 * Fetches the data versions of the CMS; saveData keeps them, so a sync fetches only what changed.
 */
object VersionController {

    fun fetchGlobalVersions(successHandler: (VersionResponse) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.fetchGlobalVersions())
        val success = FetchGlobalVersionsSuccess(successHandler)
        val error = FetchGlobalVersionsError(errorHandler)
        call.onSuccess { code, data -> success.invoke(this, code, data) }
        call.onError { code, e, handled -> error.invoke(this, code, e, handled) }
        call.enqueue()
    }

    fun fetchConventionVersions(conventionId: String, successHandler: (VersionResponse) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.fetchConventionVersions(conventionId))
        val success = FetchConventionVersionsSuccess(successHandler)
        val error = FetchConventionVersionsError(errorHandler)
        call.onSuccess { code, data -> success.invoke(this, code, data) }
        call.onError { code, e, handled -> error.invoke(this, code, e, handled) }
        // Unlike fetchGlobalVersions, this reports every execution error, as code 0 with no PError
        // and handled true.
        call.onExecutionError { error.invoke(this, 0, null, true) }
        call.enqueue()
    }

    /** Global versions are kept under "", a convention's under the current convention. */
    fun saveData(data: VersionResponse) {
        val preferences = GlobalPreferences.getInstance()
        // The key comes from the current convention, not from the request; for example, a
        // non-GLOBAL answer while convention "12" is current is stored under "12".
        val conventionId = if (data.versionName == eVersionType.GLOBAL) "" else preferences.currentConventionString
        // Each part is written only when it is present; a null part leaves its stored version
        // unchanged.
        data.config?.let { preferences.setVersionConfig(it, conventionId) }
        data.programme?.let { preferences.setVersionOffline(it, conventionId) }
        data.persons?.let { preferences.setVersionPersons(it, conventionId) }
    }
}
