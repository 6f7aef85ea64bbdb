package net.caldetra.mea.controll.refac.user

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.StatusResponse

/**
 * Hands the response through unchanged; scope and code play no part.
 */
internal fun registerSuccess(
        successHandler: (StatusResponse) -> Unit,
        scope: CoroutineScope,
        code: Int,
        response: StatusResponse) {
    successHandler(response)
}
