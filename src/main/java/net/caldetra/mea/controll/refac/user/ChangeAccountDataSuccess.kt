/*
 * Handles a successful account data change: AccountController is told first, then the success
 * handler runs.
 */
package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.StatusResponse
import net.caldetra.mea.model.refac.general.user.AccountChangeData

class ChangeAccountDataSuccess(private val request: AccountChangeData, private val successHandler: () -> Unit) {

    suspend operator fun invoke(scope: CoroutineScope, code: Int, response: StatusResponse) {
        // The email is taken from the stored request; the code and response are unused.
        AccountController.onAccountChangeSuccess(request.email)
        successHandler()
    }
}
