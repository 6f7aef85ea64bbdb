/*
 * Checks ConventionController.fetchConventions against MeaServer. A successful fetch stores the
 * server's conventions. A failed fetch, with or without an error handler, clears the isRunning
 * flag that the call sets.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.network.core.eLoadingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConventionControllerTest : ServerTest() {

    @Test
    fun fetchConventionsStoresTheServersConventions() {
        var data: String? = null
        // The answer reaches data through the main looper, which only waitFor idles, so isRunning
        // is still true on the next line.
        ConventionController.fetchConventions(eLoadingType.NOTIFICATION, { data = it }, null)
        assertTrue(ConventionController.isRunning)
        ServerTestSupport.waitFor { data != null }

        val names = DatabaseController.getDaoSession().conventionDao.loadAll().map { it.name }
        // The six names are expected in the order loadAll returns them.
        assertEquals(listOf("Caldetra Summer Meeting", "North Fair", "Caldetra Spring Forum", "Harbour Workshop",
                "Summer Meeting Dinner", "Summer Meeting Harbour Tour"), names)
        assertFalse(ConventionController.isRunning)
    }

    @Test
    fun aFailedFetchEndsTheRunWithOrWithoutErrorHandler() {
        // With the server stopped the request fails. The first call passes only a success lambda,
        // so isRunning must be cleared without any error handler.
        server.stop()
        ConventionController.fetchConventions { }
        ServerTestSupport.waitFor { !ConventionController.isRunning }
        assertFalse(ConventionController.isRunning)

        var failed = false
        ConventionController.fetchConventions(eLoadingType.VIEW, { }, { failed = true })
        assertTrue(ConventionController.isRunning)
        ServerTestSupport.waitFor { failed }
        assertTrue(failed)
        assertFalse(ConventionController.isRunning)
    }
}
