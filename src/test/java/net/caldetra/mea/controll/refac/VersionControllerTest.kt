/*
 * Fetches global and convention 1 versions from MeaServer with VersionController and saves the
 * convention answer through saveData. It then checks the config, offline and persons version codes
 * held in GlobalPreferences. The test starts the server itself instead of extending ServerTest, so
 * it stops the server after the wait and before the asserts.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.model.refac.general.VersionResponse
import net.caldetra.mea.settings.GlobalPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionControllerTest {

    @Test
    fun versionsAreFetchedAndSaved() {
        val server = ServerTestSupport.start()
        val prefs = GlobalPreferences.getInstance()
        prefs.setCurrentConvention("1")
        var global: VersionResponse? = null
        var convention: VersionResponse? = null
        VersionController.fetchGlobalVersions({ global = it }, {})
        // saveData runs inside the success callback, so the convention's versions are stored by
        // the time the wait ends.
        VersionController.fetchConventionVersions("1", { convention = it; VersionController.saveData(it) }, {})
        ServerTestSupport.waitFor { global != null && convention != null }
        server.stop()

        assertEquals(3, prefs.getVersionConfig(""))
        assertEquals(4, prefs.getVersionConfig("1"))
        assertEquals(5, prefs.getVersionOffline("1"))
        assertEquals(7, prefs.getVersionPersons("1"))
    }
}
