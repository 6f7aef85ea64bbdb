package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.StatusResponse

class DeleteAccountSuccess {

    /**
     * The code and response are ignored; any success just notifies AccountController.
     */
    suspend operator fun invoke(scope: CoroutineScope, code: Int, response: StatusResponse) {
        AccountController.onSuccess()
    }

}
