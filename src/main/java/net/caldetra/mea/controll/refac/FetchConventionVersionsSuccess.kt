/*
 * Forwards a successful VersionResponse unchanged to the success handler; the scope and status
 * code are ignored, and nothing is tagged or saved.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.general.VersionResponse

internal class FetchConventionVersionsSuccess(private val successHandler: (VersionResponse) -> Unit) {


    suspend fun invoke(scope: CoroutineScope, code: Int, data: VersionResponse) {
        successHandler(
                data
        )

    }

}
