/*
 * Downloads the person list for a convention, stores it, and then reports success. Both kinds of
 * error go to fetchPersonsError with the convention id. A failed execution is passed on as code 0,
 * with no error, and counted as handled.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.database.PersonData
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager

/**
 * Fetches a convention's person list and stores it through PersonData; contact details are kept
 * for a logged-in user only.
 */
object PersonController {

    fun fetchPersons(conventionId: String, successHandler: (String) -> Unit, errorHandler: (Int) -> Unit) {
        val call = PCall(NetworkController.api.fetchPersons(conventionId))
        call.onSuccess { code, data ->
            PersonData().insertPersons(data, UserManager.isLoggedIn(), conventionId.toLong())
            fetchPersonsSuccess(this, code, data, successHandler)
        }
        call.onError { code, error, handled -> fetchPersonsError(this, code, error, handled, conventionId, errorHandler) }
        call.onExecutionError { fetchPersonsError(this, 0, null, true, conventionId, errorHandler) }
        call.enqueue()
    }

    fun resetVersionCode(conventionId: String) {
        GlobalPreferences.getInstance().setVersionPersons(-1, conventionId)
    }
}
