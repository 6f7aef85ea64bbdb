/*
 * Checks MarketController against MeaServer. Redeeming an event code imports its instance into the
 * market database and records the code in GlobalPreferences. A later fetch sends the known codes
 * and replaces the stored instances. A wrong code reaches the error handler and stores nothing.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.marketDao.Instance
import net.caldetra.mea.network.core.eLoadingType
import net.caldetra.mea.settings.GlobalPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MarketControllerTest : ServerTest() {

    private fun storedCodes() = DatabaseController.getMarketDbSession().instanceDao.loadAll().map { it.code }

    @Test
    fun redeemedInstanceIsImportedAndFetchedAgain() {
        var done = 0
        // The error handler sets done to -1, so the wait ends on either outcome and the asserts
        // tell success from failure.
        MarketController.redeemEventCode("NORTH-2", eLoadingType.VIEW, { done++ }, { done = -1 })
        ServerTestSupport.waitFor { done != 0 }
        assertEquals(listOf("northfair"), storedCodes())
        assertEquals("[\"northfair\"]", GlobalPreferences.getInstance().instanceCodeList)

        // a fetch answers for the known codes and replaces what is stored
        DatabaseController.getMarketDbSession().instanceDao.insert(Instance("withdrawn", "Withdrawn"))
        // The fetch leaves only northfair: the withdrawn row inserted just before is dropped,
        // because the answer replaces what is stored.
        MarketController.fetchInstances { done++ }
        ServerTestSupport.waitFor { done == 2 }
        assertEquals(listOf("northfair"), storedCodes())
        // the fetch among the requests (an app start of an earlier test may still ask for the market version)
        val fetch = generateSequence { server.mockWebServer.takeRequest(5, TimeUnit.SECONDS) }.first { it.path.endsWith("/instances") }
        // The body lists only the code held in instanceCodeList. The withdrawn code was written to
        // the table alone, so it is not sent.
        assertEquals("{\"codes\":[\"northfair\"]}", fetch.body.readUtf8())
    }

    @Test
    fun wrongEventCodeReachesTheErrorHandler() {
        var failed = false
        MarketController.redeemEventCode("SUMMER-99", eLoadingType.VIEW, { }, { failed = true })
        ServerTestSupport.waitFor { failed }
        assertEquals(true, failed)
        // A failed redemption leaves the market instance table empty.
        assertEquals(emptyList<String>(), storedCodes())
    }
}
