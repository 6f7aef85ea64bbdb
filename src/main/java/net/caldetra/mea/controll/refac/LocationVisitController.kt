/*
 * Collects the current convention's locations flagged as needing sync and sends their ids in one
 * request. The same list of location entities is handed to the success handler object, so the
 * answer applies to the rows read before sending.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.greenDao.LocationsDao
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

object LocationVisitController {

    /** Sends the visits of the current convention's locations that wait for sync. */
    fun sendLocationVisits(successHandler: (String) -> Unit, errorHandler: (Int) -> Unit) {
        val conventionId = GlobalPreferences.getInstance().currentConventionString
        val locations = DatabaseController.getDaoSession().locationsDao.queryBuilder()
                .where(LocationsDao.Properties.NeedSync.eq(true), LocationsDao.Properties.Convention_id.eq(conventionId)).list()
        // With no flagged locations the request is still sent, with an empty id list.
        val call = PCall(NetworkController.api.sendLocationVisits(conventionId, locations.map { it.id }))
        val success = SendLocationVisitSuccess(locations, successHandler)
        val error = SendLocationVisitError(errorHandler)
        call.onSuccess { code, data -> success.invoke(this, code, data) }
        call.onError { code, e, handled -> error.invoke(this, code, e, handled) }
        call.enqueue()
    }
}
