/*
 * Tags a successful VersionResponse with the GLOBAL version type, saves it through
 * VersionController, then passes that same object to the success handler.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.model.refac.general.VersionResponse
import net.caldetra.mea.model.refac.version.eVersionType

internal class FetchGlobalVersionsSuccess(
    private val successHandler: (VersionResponse) -> Unit
) {


    suspend fun invoke(scope: CoroutineScope, code: Int, data: VersionResponse) {
        data.setVersionName(eVersionType.GLOBAL)
        // The handler is called only after saveData returns.
        VersionController.saveData(data)
        successHandler(
            data
        )
    }

}
