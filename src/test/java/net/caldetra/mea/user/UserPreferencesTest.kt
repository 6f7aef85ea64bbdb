/*
 * Robolectric tests of UserPreferences, which keeps each user's data in the SharedPreferences file
 * named by initUserPreferences. It stores the refresh token and session identifier in encoded form
 * and keeps the agenda day per current convention of GlobalPreferences. AppProcess.reset before
 * each test clears what an earlier test stored. The second test covers switchToKeyStore taking
 * over values encoded with a key kept in the file itself.
 */
package net.caldetra.mea.user

import android.content.Context
import net.caldetra.mea.AppProcess
import net.caldetra.mea.model.refac.profile.Profile
import net.caldetra.mea.model.refac.profile.ProfileMeta
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.AESEncryption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {

    @Before
    fun setUp() {
        AppProcess.reset()
    }

    /**
     * Reads the user's file directly, so assertions see the stored form rather than what the
     * getters decode.
     */
    private fun store(user: String) = RuntimeEnvironment.getApplication().getSharedPreferences(user, Context.MODE_PRIVATE)

    @Test
    fun eachUserKeepsEncryptedSecretsProfileAndAgendaDays() {
        UserPreferences.initUserPreferences("a")
        UserPreferences.setRefreshToken("refresh-a")
        UserPreferences.setSessionIdentifier("session-a")
        GlobalPreferences.getInstance().setCurrentConvention("1")
        UserPreferences.setAgendaDay(5)
        val profile = Profile()
        profile.personId = "a"
        profile.meta.add(ProfileMeta().apply { id = 7; dataValue = "Hamburg" })
        UserPreferences.setProfile(profile)

        // The stored strings must differ from the plain values, which shows they were encoded
        // before writing.
        assertNotEquals("refresh-a", store("a").getString("refreshToken", ""))
        assertNotEquals("session-a", store("a").getString("sessionIdentifier", ""))
        // The agenda day is kept per convention: nothing was set under convention 2, so the getter
        // gives -1.
        GlobalPreferences.getInstance().setCurrentConvention("2")
        assertEquals(-1L, UserPreferences.getAgendaDay())

        // User b sees none of a's values: empty strings for both secrets and no profile.
        UserPreferences.initUserPreferences("b")
        assertEquals(listOf("", ""), listOf(UserPreferences.getRefreshToken(), UserPreferences.getSessionIdentifier()))
        assertEquals(null, UserPreferences.getProfile())
        // Writing b's session must leave a's file alone, as the reads after switching back
        // confirm.
        UserPreferences.setSessionIdentifier("session-b")

        UserPreferences.initUserPreferences("a")
        GlobalPreferences.getInstance().setCurrentConvention("1")
        assertEquals(listOf("refresh-a", "session-a"), listOf(UserPreferences.getRefreshToken(), UserPreferences.getSessionIdentifier()))
        assertEquals(5L, UserPreferences.getAgendaDay())
        assertEquals("Hamburg", UserPreferences.getProfile()!!.meta[0].dataValue)
    }

    @Test
    fun switchToKeyStoreKeepsTheSessionAndRefreshTokenStoredWithTheOldKey() {
        UserPreferences.initUserPreferences("old")
        val key = AESEncryption.getInstance().generateAESKey()
        // Builds the older layout by hand: a generated key under user_key, both secrets encoded
        // with it, and a plain userPassword entry. commit writes synchronously, so
        // switchToKeyStore reads them.
        store("old").edit().putString("user_key", key)
                .putString("sessionIdentifier", AESEncryption.getInstance().encodeString("old-session", key))
                .putString("refreshToken", AESEncryption.getInstance().encodeString("old-refresh", key))
                .putString("userPassword", "secret").commit()
        // With the flag off, switchToKeyStore has values to move.
        GlobalPreferences.getInstance().isKeystoreEnabled = false

        UserPreferences.switchToKeyStore()

        assertTrue(GlobalPreferences.getInstance().isKeystoreEnabled)
        // After the switch the old values still read back, and the userPassword entry is gone from
        // the file.
        assertEquals("old-session", UserPreferences.getSessionIdentifier())
        assertEquals("old-refresh", UserPreferences.getRefreshToken())
        assertEquals(false, store("old").contains("userPassword"))
    }
}
