/*
 * Checks that ProfileController stores what the server returns. Fetching the global profile fills
 * UserPreferences and logs the user in. Fetching the convention profile writes a convention
 * profile row keyed by convention and user id. Saving sends the profile and stores the reply both
 * in preferences and in the person table. The last test shows a first save that carries the
 * registration token logging a new account in.
 */
package net.caldetra.mea.controll.refac.user

import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.greenDao.Person
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileControllerTest : ServerTest() {

    @Test
    fun fetchedProfilesAreStoredAndLogTheUserIn() {
        ServerTestSupport.login("anna@example.org", "Summer-2024")
        var done = 0
        ProfileController.fetchGlobalProfile({ done++ }, null)
        ServerTestSupport.waitFor { done == 1 }
        assertTrue(UserManager.isLoggedIn())
        assertEquals("101", UserPreferences.getCurrentUserId())
        assertEquals("Anna", UserPreferences.getProfile()!!.firstName)

        GlobalPreferences.getInstance().setCurrentConvention("1")
        ProfileController.fetchConventionProfile({ done++ }, null)
        ServerTestSupport.waitFor { done == 2 }
        // The row id joins convention id and user id: convention 1 and user 101 give 1101.
        val row = DatabaseController.getDaoSession().conventionProfileDao.load("1101")
        assertEquals("yes", row.chat_allowed)
        assertEquals(listOf("4"), UserPreferences.getProfile()!!.searchTags)
    }

    @Test
    fun savedProfilesAreSentAndTheAnswerStored() {
        ServerTestSupport.login("anna@example.org", "Summer-2024")
        // A stale person row for user 101 exists before the save, so the assertions below show
        // that the save overwrote it.
        DatabaseController.getDaoSession().personDao.insert(Person("101", "", "Old", "Name", "", "", "", "", "", "", "", "", "", "no", false, false, null, null, "", ""))
        var done = 0
        val errors = ArrayList<Int>()
        // Falls back to fetching the profile straight through the API when preferences hold none
        // after login.
        val profile = UserPreferences.getProfile() ?: NetworkController.api.fetchGlobalProfile().execute().body()!!
        profile.username = "anna.berg"
        ProfileController.saveProfile(false, profile, { done++ }, { code, _, _ -> errors.add(code) })
        ServerTestSupport.waitFor { done == 1 }
        assertEquals("anna.berg", UserPreferences.getProfile()!!.username)
        val person = DatabaseController.getDaoSession().personDao.load("101")
        // The stored names come from the server's reply, including the lowercase comparator last
        // name.
        assertEquals("Anna Berg berg", person.firstname + " " + person.lastname + " " + person.comperatorLastname)

        GlobalPreferences.getInstance().setCurrentConvention("1")
        profile.visible = "no"
        // With true and a current convention set, the save targets the convention profile; row
        // 1101 then holds visible no and links person 101 to convention 1.
        ProfileController.saveProfile(true, profile, { done++ }, { code, _, _ -> errors.add(code) })
        ServerTestSupport.waitFor { done == 2 }
        val row = DatabaseController.getDaoSession().conventionProfileDao.load("1101")
        assertEquals(listOf("no", "101", 1L), listOf(row.visible, row.person_id, row.convention_id))
        // Neither save may reach the error handler.
        assertEquals(emptyList<Int>(), errors)
    }

    @Test
    fun aNewAccountIsLoggedInByItsFirstSave() {
        NetworkController.api.register("chris@example.org", "Autumn-2024", "Autumn-2024").execute()
        val profile = net.caldetra.mea.model.refac.profile.Profile()
        // personEmail carries the address and the mailed token joined by a semicolon; a save with
        // it is expected to log the account in, keep it logged in and store a refresh token.
        profile.personEmail = "chris@example.org;" + server.mailedToken("chris@example.org")
        profile.username = "chris"
        assertFalse(UserManager.isLoggedIn())
        var done = false
        ProfileController.saveProfile(false, profile, { done = true }, { _, _, _ -> })
        ServerTestSupport.waitFor { done }
        assertTrue(UserManager.isLoggedIn())
        assertTrue(UserPreferences.getStayLogged())
        assertTrue(UserPreferences.getRefreshToken().isNotEmpty())
        assertEquals("chris", UserPreferences.getProfile()!!.username)
    }
}
