/*
 * Sends account-data changes and account deletion through PCall. For each call it wraps the
 * caller's error handler in separate error and no-internet handler objects, and attaches them with
 * a success object before enqueue.
 */
package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.general.user.AccountChangeData
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences

object AccountController {

    fun changeAccountData(request: AccountChangeData, successHandler: () -> Unit, errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.changeAccountData(request))
        val success = ChangeAccountDataSuccess(request, successHandler)
        val error = ChangeAccountDataError(errorHandler)
        val noInternet = ChangeAccountDataNoInternet(errorHandler)
        call.onSuccess { code, data -> success(this, code, data) }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.onExecutionError { noInternet(this, it) }
        call.enqueue()
    }

    /**
     * No success handler is taken, so the caller hears only of failures, and the success object
     * gets no caller function.
     */
    fun deleteAccount(errorHandler: (Int, PError?, Boolean) -> Unit) {
        val call = PCall(NetworkController.api.deleteAccount())
        val success = DeleteAccountSuccess()
        val error = DeleteAccountError(errorHandler)
        val noInternet = DeleteAccountNoInternet(errorHandler)
        call.onSuccess { code, data -> success(this, code, data) }
        call.onError { code, e, handled -> error(this, code, e, handled) }
        call.onExecutionError { noInternet(this, it) }
        call.enqueue()
    }

    /** The user's stored profile takes the new mail address. */
    fun onAccountChangeSuccess(email: String?) {
        // Without a stored profile nothing changes. A null email clears the stored address before
        // UserManager saves the profile.
        UserPreferences.getProfile()?.let {
            it.personEmail = email
            UserManager.updateProfileData(it)
        }
    }

    /** A deleted account is logged out on this device. */
    fun onSuccess() {
        UserManager.logout()
    }
}
