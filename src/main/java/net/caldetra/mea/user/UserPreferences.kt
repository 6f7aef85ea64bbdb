/*
 * Keeps per-user settings in an Android SharedPreferences file named after the current user id,
 * while a separate fixed file records which id is current. The object initializer opens that file
 * on first access, so every accessor works on whichever user file initUserPreferences last
 * selected. The refresh token and session identifier are stored encrypted, either through
 * KeyStoreHelper or through AES with a key kept in the same file, chosen by API level and the
 * global keystore flag. Readers and writers must agree on that choice, which switchToKeyStore
 * relies on. Profile, stay-logged flag and per-convention agenda day are stored beside them.
 */
package net.caldetra.mea.user

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.joshdholtz.sentry.Sentry
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.database.customQueries.UserQueries
import net.caldetra.mea.model.refac.profile.Profile
import net.caldetra.mea.model.refac.profile.ProfileResponse
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.AESEncryption
import net.caldetra.mea.util.KeyStoreHelper
import net.caldetra.mea.util.Log
import net.caldetra.mea.util.Utils

object UserPreferences {

    private val TAG = "UserPreferences"

    private const val PREFS = "userManagerPreferences"

    @Deprecated(message = "Deprecated since 2.36")
    private const val LOGIN_DATA = "loginData"
    private const val PROFILE = "profileData"
    private const val USER_REFRESHTOKEN = "refreshToken"
    private const val USER_KEY = "user_key"
    private const val STAY_LOGGED = "stayLogged"
    private const val CURRENT_USER = "currentUser"

    @Deprecated(message = "Deprecated since 2.29")
    private val USER_EMAIL = "userEmail"
    @Deprecated(message = "Deprecated since 2.29")
    private val USER_PASSWORD = "userPassword"

    private const val SESSION_IDENTIFIER = "sessionIdentifier"
    private const val AGENDA_DAY = "agendaDayLong"
    /**
     * Lateinit, but always assigned by the initializer before any other member can run, and
     * replaced whenever initUserPreferences switches users.
     */
    private lateinit var mCurrentUserPreferences: SharedPreferences
    /**
     * Decrypted session identifier kept in memory so the keystore path decrypts at most once per
     * user file; an empty value means not loaded yet.
     */
    private var mCachedSessionIdentifier: String = ""

    init {
        // An empty id means no user has been recorded yet, so the shared "standardUser" file is
        // opened instead.
        val userId = getCurrentUserId()
        if (userId == "") {
            initUserPreferences("standardUser")
        } else {
            initUserPreferences(userId)
        }
    }

    /**
     * Selects the preferences file for userID, records it as current and makes sure an encryption
     * key exists for later token writes.
     */
    fun initUserPreferences(userID: String) {
        mCurrentUserPreferences = Controller.getInstance().currentApplication.getSharedPreferences(userID, Context.MODE_PRIVATE)
        // the cached session belongs to the previous file
        mCachedSessionIdentifier = ""
        setCurrentUserId(userID)
        // From API 18 the key lives in the Android keystore; older devices get a generated AES key
        // saved once in this user's file and reused on later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            KeyStoreHelper.createKey()
        } else {
            if (mCurrentUserPreferences.getString(USER_KEY, "") == "") {
                val key = AESEncryption.getInstance().generateAESKey()
                mCurrentUserPreferences.edit().putString(USER_KEY, key).apply()
            }
        }
    }

    /**
     * Wipes database user data and the current user's file, then falls back to "standardUser"; the
     * clear must come before the switch so it hits the old file.
     */
    fun clearUser() {
        Log.e(TAG, "clearUser")
        Sentry.addBreadcrumb("User", " clear user data")
        UserQueries.getInstance().deleteAllUserData()
        mCurrentUserPreferences.edit().clear().apply()
        initUserPreferences("standardUser")
    }

    /**
     * The scheme chosen here must match the one getRefreshToken uses, otherwise the stored value
     * can't be decoded.
     */
    fun setRefreshToken(refreshToken: String) {
        var encryptedValue = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && GlobalPreferences.getInstance().isKeystoreEnabled) {
            encryptedValue = KeyStoreHelper.encryptString(refreshToken)
        } else {
            val encryptKey = mCurrentUserPreferences.getString(USER_KEY, "")
            encryptedValue = AESEncryption.getInstance().encodeString(refreshToken, encryptKey)
        }

        mCurrentUserPreferences.edit().putString(USER_REFRESHTOKEN, encryptedValue).apply()
    }

    /**
     * Returns an empty string when no token is stored, without calling any decryption.
     */
    fun getRefreshToken(): String {
        val storedValue = mCurrentUserPreferences.getString(USER_REFRESHTOKEN, "")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && GlobalPreferences.getInstance().isKeystoreEnabled) {
            if (storedValue != "") {
                return KeyStoreHelper.decryptString(storedValue)
            } else {
                return ""
            }
        } else {
            val encryptKey = mCurrentUserPreferences.getString(USER_KEY, "")
            if (storedValue != "") {
                return AESEncryption.getInstance().decodeString(storedValue, encryptKey)
            } else {
                return ""
            }
        }
    }

    fun setSessionIdentifier(identifier: String?) {
        // A null identifier throws here before anything is cached or stored; the cache is set
        // before encryption so the next keystore read skips decryption.
        mCachedSessionIdentifier = identifier!!
        var encryptedValue = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && GlobalPreferences.getInstance().isKeystoreEnabled) {
            encryptedValue = KeyStoreHelper.encryptString(identifier)
        } else {
            val encryptKey = mCurrentUserPreferences.getString(USER_KEY, "")
            encryptedValue = AESEncryption.getInstance().encodeString(identifier, encryptKey)
        }

        mCurrentUserPreferences.edit().putString(SESSION_IDENTIFIER, encryptedValue).apply()
    }

    fun getSessionIdentifier(): String {
        val storedValue = mCurrentUserPreferences.getString(SESSION_IDENTIFIER, "")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && GlobalPreferences.getInstance().isKeystoreEnabled) {
            if (storedValue != "") {
                // Only the keystore path uses the cache; the AES branch decodes the stored value
                // on every call.
                if (mCachedSessionIdentifier == "") {
                    mCachedSessionIdentifier = KeyStoreHelper.decryptString(storedValue)
                }

                return mCachedSessionIdentifier
            } else {
                return ""
            }
        } else {
            val encryptKey = mCurrentUserPreferences.getString(USER_KEY, "")
            if (storedValue != "") {
                return AESEncryption.getInstance().decodeString(storedValue, encryptKey)
            } else {
                return ""
            }
        }
    }

    fun getStayLogged() = mCurrentUserPreferences.getBoolean(STAY_LOGGED, false)
    fun setStayLogged(stayLogged: Boolean) {
        mCurrentUserPreferences.edit().putBoolean(STAY_LOGGED, stayLogged).apply()
    }

    /**
     * Returns null when no profile has been stored.
     */
    fun getProfile() : Profile? {
        // A leftover legacy entry is converted first, so a profile saved in the old format is
        // still found under PROFILE.
        if (mCurrentUserPreferences.contains(LOGIN_DATA)) {
            migrateLoginDataToProfileData()
        }

        val serialisedProfile = mCurrentUserPreferences.getString(PROFILE, "")
        return if (serialisedProfile != "") {
          Utils.deSerialiseFromString(serialisedProfile) as Profile
        } else {
            null
        }
    }

    fun setProfile(profileData: Profile) {
        mCurrentUserPreferences.edit().putString(PROFILE, Utils.serialiseToString(profileData)).apply()
    }

    /**
     * The key carries the current convention so each convention keeps its own day; with a
     * convention string "7" the key is "agendaDayLong7", and -1 means no day was saved.
     */
    fun getAgendaDay(): Long {
        val currentConvention = GlobalPreferences.getInstance().currentConventionString
        return mCurrentUserPreferences.getLong("$AGENDA_DAY$currentConvention", -1L)
    }

    fun setAgendaDay(dayID: Long) {
        val currentConvention = GlobalPreferences.getInstance().currentConventionString
        mCurrentUserPreferences.edit().putLong("$AGENDA_DAY$currentConvention", dayID).apply()
    }

    /**
     * Reads from the fixed PREFS file rather than the per-user file, yielding "" when no user was
     * ever set.
     */
    fun getCurrentUserId(): String = Controller.getInstance().getCurrentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CURRENT_USER, "")!!
    private fun setCurrentUserId(id: String) {
        Controller.getInstance().getCurrentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CURRENT_USER, id).apply()
    }

    // Re-stores the session identifier and the refresh token with keystore encryption and drops
    // the legacy credentials
    fun switchToKeyStore() {
        // The flag is switched off first so the reads below take the AES path that wrote the old
        // values, then switched on so the writes use the keystore. Swapping these steps would
        // decode with the wrong scheme.
        GlobalPreferences.getInstance().isKeystoreEnabled = false
        val sessionIdentifier = getSessionIdentifier()
        val refreshToken = getRefreshToken()

        GlobalPreferences.getInstance().isKeystoreEnabled = true
        setSessionIdentifier(sessionIdentifier)
        setRefreshToken(refreshToken)

        // The legacy email and password entries are dropped only after the re-encrypted values are
        // written.
        mCurrentUserPreferences.edit().remove(USER_EMAIL).apply()
        mCurrentUserPreferences.edit().remove(USER_PASSWORD).apply()
    }


    /**
     * Stores the profile from the serialised ProfileResponse under PROFILE and removes the old
     * entry; an empty stored string leaves the entry in place, so each getProfile call checks it
     * again without effect.
     */
    private fun migrateLoginDataToProfileData() {
        val serialisedLoginData = mCurrentUserPreferences.getString(LOGIN_DATA, "")
        if (!serialisedLoginData.isNullOrEmpty()) {
            val loginData = Utils.deSerialiseFromString(mCurrentUserPreferences.getString(LOGIN_DATA, "")) as ProfileResponse
            // The profile is written before the legacy entry is removed, so the old data stays
            // available if this step throws.
            setProfile(loginData.profile!!)
            mCurrentUserPreferences.edit().remove(LOGIN_DATA).apply()
        }

    }
}
