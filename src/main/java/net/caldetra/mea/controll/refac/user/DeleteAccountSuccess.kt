package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.StatusResponse

class DeleteAccountSuccess {

    /**
     * The id and response are ignored; any success just notifies AccountController.
     */
    suspend operator fun invoke(prozess: CoroutineScope, id: Int, r: StatusResponse) {
        AccountController.onSuccess()
    }

}
