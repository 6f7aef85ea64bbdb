/*
 * Sends a scanned code for the current convention. Only a successful answer is handled, by
 * scanPersonSuccess together with its status code and data.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.network.core.PCall
import net.caldetra.mea.settings.GlobalPreferences

object ScannerController {

    /** Sends a person's scanned code in the current convention. */
    fun scanPerson(code: String) {
        val call = PCall(NetworkController.api.scanPerson(GlobalPreferences.getInstance().currentConventionString, code))
        call.onSuccess { status, data -> scanPersonSuccess(this, status, data) }
        call.enqueue()
    }
}
