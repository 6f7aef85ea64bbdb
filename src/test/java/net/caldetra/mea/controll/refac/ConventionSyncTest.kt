/*
 * Covers the sync jobs of ConfigController and PersonController against MeaServer. Global and
 * convention configuration must land in GlobalPreferences, MeaColor, localisation, and the day and
 * dashboard tables. When a configuration fetch fails, its version code is reset to -1. Programme
 * and person data are imported into blocks, speakers, persons, profiles, tags, groups and meta
 * fields. Callback counters and ServerTestSupport.waitFor order the asynchronous calls.
 */
package net.caldetra.mea.controll.refac

import android.graphics.Color
import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.controll.refac.user.LoginController
import net.caldetra.mea.controll.refac.user.ProfileController
import net.caldetra.mea.database.customQueries.PersonQueries
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.MeaColor
import net.caldetra.mea.util.localization.L
import net.caldetra.mea.util.localization.LKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs of a convention sync: configuration, programme and persons, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConventionSyncTest : ServerTest() {

    /**
     * These are getters, so each read asks for the preferences instance and DAO session anew.
     */
    private val prefs get() = GlobalPreferences.getInstance()
    private val session get() = DatabaseController.getDaoSession()

    @Test
    fun globalAndConventionConfigurationAreFetchedAndStored() {
        var done = 0
        ConfigController.fetchGlobalConfig({ done++ }, {})
        ServerTestSupport.waitFor { done == 1 }
        assertTrue(prefs.loginEnabled)
        assertEquals("Log in", L.get(LKey.LOGIN_BTN_LOGIN))

        // Convention 1 is made current before its configuration is fetched.
        prefs.setCurrentConvention("1")
        ConfigController.fetchConventionConfig("1", { done++ }, {})
        ServerTestSupport.waitFor { done == 2 }
        assertTrue(prefs.isRankingEnabled)
        assertEquals(Color.parseColor("#0B6E4F"), MeaColor.getInstance().corporateBackgroundColor)
        assertEquals(3, session.dayDao.count())
        assertTrue(prefs.getMenu("1").contains("schedule"))
        assertEquals("html", session.dashboardItemsDao.load(1L).type)
    }

    @Test
    fun failedConfigurationFetchResetsTheVersionCode() {
        // Non-negative versions are stored first for both keys, so the -1 asserts at the end show
        // that each failed fetch reset its version.
        prefs.setVersionConfig(4, "7")
        prefs.setVersionConfig(3, "")
        var failed = 0
        // Convention 7's fetch fails while the server is still running. The global fetch fails
        // only after the server is stopped.
        ConfigController.fetchConventionConfig("7", {}, { failed++ })
        ServerTestSupport.waitFor { failed == 1 }
        server.stop()
        ConfigController.fetchGlobalConfig({}, { failed++ })
        ServerTestSupport.waitFor { failed == 2 }

        assertEquals(-1, prefs.getVersionConfig("7"))
        assertEquals(-1, prefs.getVersionConfig(""))
    }

    @Test
    fun programmeAndPersonsAreFetchedAndImported() {
        var done = 0
        // Login completes (done == 1) before the configuration, profile and programme fetches
        // start, and those three may finish in any order.
        LoginController.login("anna@example.org", "Summer-2024", { done++ }, { _, _, _ -> })
        ServerTestSupport.waitFor { done == 1 }
        prefs.setCurrentConvention("1")
        ConfigController.fetchConventionConfig("1", { done++ }, {})
        ProfileController.fetchConventionProfile({ done++ }, null)
        ConfigController.fetchProgramData("1", { done++ }, {})
        ServerTestSupport.waitFor { done == 4 }
        // Persons are fetched only once configuration, profile and programme are in (done == 4).
        PersonController.fetchPersons("1", { done++ }, {})
        ServerTestSupport.waitFor { done == 5 }

        // Block 201 is read through its event, and speaker row 2 through its person, so these
        // reads test the imported relations and not just row counts.
        assertEquals("Opening", session.blockDao.load(201L).event.name)
        assertEquals("Chiara", session.eventsHaveSpeakersDao.load(2L).person.firstname)
        assertEquals(4, session.personDao.count())
        val chiara = session.conventionProfileDao.load("1103")
        assertEquals("yes", chiara.email_allowed)
        assertEquals(1, chiara.matchmaking)
        // Person 101's own tags, read through PersonQueries, start with one named Logistics.
        assertEquals("Logistics", PersonQueries().getTagsFromPerson("101", "ownTag")[0].name)
        assertEquals(1, session.personHasGroupsDao.queryBuilder().where(
                net.caldetra.mea.model.greenDao.PersonHasGroupsDao.Properties.Person_id.eq("103")).count())
        assertEquals("German, English", session.personMetaFieldsDao.queryBuilder().list()[0].dataValue)
        // A person timestamp for convention 1 is recorded by the end of the import.
        assertTrue(PersonQueries().conventionTimestampExists(1L))
    }
}
