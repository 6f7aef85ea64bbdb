/*
 * Wraps one SharedPreferences file behind a lazily created singleton. Every getter and setter
 * reopens the file through prefs(), and every write goes through apply(), so a read right after a
 * write already sees the new value. Missing strings read as "", which the class treats as unset.
 * Keys are built from a prefix and an id, such as "conv.sync.42" or "version.config.42", so whole
 * groups can be removed by prefix. setConfiguration writes the configuration values that the
 * feature getters later read, and deleteSharedPreferences clears everything except the four KEPT
 * keys.
 */
package net.caldetra.mea.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.caldetra.mea.Main;
import net.caldetra.mea.controll.Controller;

import org.json.JSONObject;

/**
 * The app's global settings in shared preferences: the database key, the current convention and
 * language, per-convention sync flags and versions, and the feature flags of the configuration.
 * Per-convention values are kept under "conv." keys, versions under "version." keys.
 */
public class GlobalPreferences {

    private static final String PREFS = "globalPreferences";
    private static final String DATABASE_KEY = "databaseKey";
    private static final String DATABASE_ENCRYPTED = "databaseEncrypted";
    private static final String KEYSTORE_ENABLED = "keystoreEnabled";
    private static final String UUID_KEY = "uuid";
    private static final String CURRENT_CONVENTION = "currentConvention";
    /**
     * clearConventionHistory removes every key under this prefix, including per-convention
     * languages, menus and the checkin flags from setConfiguration.
     */
    private static final String CONVENTION = "conv.";
    /**
     * resetAllVersions drops the version ints under this prefix, after which each getVersion
     * method returns -1.
     */
    private static final String VERSION = "version.";
    private static final String LANGUAGE = "language.";
    /**
     * These keys are not under "conv.", so clearConventionHistory leaves the change flags in
     * place; the global flag's key is just "languageChanged.".
     */
    private static final String LANGUAGE_CHANGED = "languageChanged.";
    /** Device state that survives deleteSharedPreferences. */
    private static final String[] KEPT = {DATABASE_KEY, DATABASE_ENCRYPTED, KEYSTORE_ENABLED, UUID_KEY};

    private static GlobalPreferences sInstance;

    /**
     * Synchronized, so concurrent first calls share one instance; the object holds no state of its
     * own, since everything lives in the preferences file.
     */
    public static synchronized GlobalPreferences getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalPreferences();
        }
        return sInstance;
    }

    private GlobalPreferences() {
    }

    /**
     * Falls back to Main.getContext() while the Controller has no application yet; the name and
     * private mode are the same either way, so both paths reach one file.
     */
    private SharedPreferences prefs() {
        Context context = Controller.getInstance().getCurrentApplication();
        if (context == null) {
            context = Main.getContext();
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    private String getString(String key) {
        return prefs().getString(key, "");
    }

    private void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private void removeKeysStartingWith(String prefix) {
        SharedPreferences.Editor editor = prefs().edit();
        // Removals are collected on one editor and applied together; getAll() gives a map to read,
        // not to change, so removing goes through the editor.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // database

    public String getDatabaseKey() {
        // Returns "" until a key has been stored.
        return getString(DATABASE_KEY);
    }

    public void setDatabaseKey(String key) {
        putString(DATABASE_KEY, key);
    }

    public boolean isDatabaseEncrypted() {
        return getBoolean(DATABASE_ENCRYPTED, false);
    }

    public void setDatabaseEncrypted(boolean encrypted) {
        putBoolean(DATABASE_ENCRYPTED, encrypted);
    }

    public boolean isKeystoreEnabled() {
        // Unlike the other flags, this one defaults to true until it is set to false.
        return getBoolean(KEYSTORE_ENABLED, true);
    }

    public void setKeystoreEnabled(boolean enabled) {
        putBoolean(KEYSTORE_ENABLED, enabled);
    }

    public String getUUID() {
        // The first call creates a random id and stores it; later calls return that id, and
        // deleteSharedPreferences keeps it.
        String uuid = getString(UUID_KEY);
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            putString(UUID_KEY, uuid);
        }
        return uuid;
    }

    /** Drops every cached setting; the database key and the device's ids stay. */
    public void deleteSharedPreferences() {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            boolean kept = false;
            // An entry is kept if its key equals any KEPT entry, so "conv." keys, versions,
            // languages and colours are all removed.
            for (String key : KEPT) {
                kept |= key.equals(entry.getKey());
            }
            if (!kept) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    public void resetAllVersions() {
        removeKeysStartingWith(VERSION);
    }

    // convention

    public void setCurrentConvention(String conventionId) {
        putString(CURRENT_CONVENTION, conventionId);
    }

    /** "" when no convention is selected. */
    public String getCurrentConventionString() {
        return getString(CURRENT_CONVENTION);
    }

    /** null when no convention is selected. */
    public Long getCurrentConventionLong() {
        String conventionId = getCurrentConventionString();
        // Throws NumberFormatException if the stored id is not a decimal number; "42" gives 42L.
        return conventionId.isEmpty() ? null : Long.valueOf(conventionId);
    }

    /** Forgets every per-convention setting. */
    public void clearConventionHistory() {
        removeKeysStartingWith(CONVENTION);
    }

    public boolean isConventionSync(String conventionId) {
        // The key reads "conv.sync.<id>", and an unknown convention reads false.
        return getBoolean(CONVENTION + "sync." + conventionId, false);
    }

    public void setConventionSync(boolean sync, String conventionId) {
        putBoolean(CONVENTION + "sync." + conventionId, sync);
    }

    public void setConventionConfigSync(boolean sync, String conventionId) {
        putBoolean(CONVENTION + "configSync." + conventionId, sync);
    }

    public void setMenuTimestamp(String timestamp, String conventionId) {
        putString(CONVENTION + "menuTimestamp." + conventionId, timestamp);
    }

    public boolean getDailyCheckin(String conventionId) {
        return getBoolean(CONVENTION + "dailyCheckin." + conventionId, false);
    }

    public boolean getCheckin(String conventionId) {
        return getBoolean(CONVENTION + "checkin." + conventionId, false);
    }

    /**
     * Versions are ints: setVersionConfig(3, "42") writes 3 under "version.config.42".
     */
    public void setVersionConfig(int version, String conventionId) {
        prefs().edit().putInt(VERSION + "config." + conventionId, version).apply();
    }

    public void setVersionOffline(int version, String conventionId) {
        prefs().edit().putInt(VERSION + "offline." + conventionId, version).apply();
    }

    public void setVersionPersons(int version, String conventionId) {
        prefs().edit().putInt(VERSION + "persons." + conventionId, version).apply();
    }

    // language ("" is the global one)

    private static String languageKey(String conventionId) {
        // languageKey("") is "language.", and languageKey("42") is "conv.language.42".
        return conventionId.isEmpty() ? LANGUAGE : CONVENTION + LANGUAGE + conventionId;
    }

    public void setCurrentLanguage(String language, String conventionId) {
        // The comparison uses the resolved language, with its fallbacks to the global language and
        // the device locale. With nothing stored on a German device, setting "de" raises no change
        // flag but still stores the key.
        if (!language.equals(getCurrentLanguage(conventionId))) {
            putBoolean(LANGUAGE_CHANGED + conventionId, true);
        }
        putString(languageKey(conventionId), language);
    }

    public String getCurrentLanguage(String conventionId) {
        String language = getString(languageKey(conventionId));
        // The order is the convention's language, then the global one, then the device locale's
        // language.
        if (language.isEmpty() && !conventionId.isEmpty()) {
            language = getCurrentLanguage("");
        }
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    /** The language of the current convention, else the global one. */
    public String getCurrentLanguage() {
        return getCurrentLanguage(getCurrentConventionString());
    }

    public boolean isLanguageSelected(String conventionId) {
        // Only an explicitly stored value counts here, with none of getCurrentLanguage's
        // fallbacks.
        return prefs().contains(languageKey(conventionId));
    }

    /** True once after the language was changed. */
    public boolean hasLanguageChanged(String conventionId) {
        // Reads and clears: the first call after a change returns true, and the next returns
        // false.
        boolean changed = getBoolean(LANGUAGE_CHANGED + conventionId, false);
        putBoolean(LANGUAGE_CHANGED + conventionId, false);
        return changed;
    }

    // sync flags

    public boolean needProfileDbSync() {
        // Stored under the plain key "needProfileDbSync", outside every prefix, so neither
        // clearConventionHistory nor resetAllVersions touches it; deleteSharedPreferences removes
        // it.
        return getBoolean("needProfileDbSync", false);
    }

    public void setNeedProfileDBSync(boolean needSync) {
        putBoolean("needProfileDbSync", needSync);
    }

    /** Marks the user's data (favourites, notes) for the next sync. */
    public void setUserDataSync() {
        putBoolean("userDataSync", true);
    }

    public boolean needChatSyncMig() {
        // Reads true until resetChatSyncMig stores false.
        return getBoolean("chatSyncMig", true);
    }

    public void resetChatSyncMig() {
        putBoolean("chatSyncMig", false);
    }

    // configuration

    public boolean getMatchmakingEnabled() {
        return getBoolean("matchmakingEnabled", false);
    }

    public boolean getChatEnabled() {
        // Feature flags read false until a configuration has stored them.
        return getBoolean("chatEnabled", false);
    }

    public boolean getUserProfileEmailEnabled() {
        return getBoolean("userProfileEmailEnabled", false);
    }

    public boolean isTwoFactorAuthEnabled() {
        return getBoolean("twoFactorAuthEnabled", false);
    }

    public boolean getLoginEnabled() {
        return getBoolean("loginEnabled", false);
    }

    public boolean getLoginProvider() {
        return getBoolean("loginProvider", false);
    }

    public boolean getBooking() {
        return getBoolean("booking", false);
    }

    public boolean isAgendaExportEnabled() {
        return getBoolean("agendaExportEnabled", false);
    }

    public boolean isMemberFavEnabled() {
        return getBoolean("memberFavEnabled", false);
    }

    public boolean isRankingEnabled() {
        return getBoolean("rankingEnabled", false);
    }

    /**
     * Text settings like these read "" until setConfiguration has stored them; it stores every
     * non-boolean value as a string.
     */
    public String getTerms() {
        return getString("terms");
    }

    public String getCookie() {
        return getString("cookie");
    }

    // imprint texts (ImprintFragment)

    public String getImprint() {
        return getString("imprint");
    }

    public String getPrivacy() {
        return getString("privacy");
    }

    public String getDateFormat() {
        return getString("dateFormat");
    }

    public String getSplashscreenImage() {
        return getString("splashscreenImage");
    }

    public String getInstanceCodeList() {
        return getString("instanceCodeList");
    }

    public void setInstanceCodeList(String codeList) {
        putString("instanceCodeList", codeList);
    }

    // configuration import (ConfigurationData) and versions (VersionController)

    /** Keys of the configuration that GlobalPreferences keeps per convention. */
    private static final String[] PER_CONVENTION = {"dailyCheckin", "checkin"};

    /**
     * Stores the values of a configuration ("" is the global one) under their own keys, where the
     * getters above read them; checkin flags are kept per convention.
     */
    public void setConfiguration(JSONObject config, String conventionId) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only "dailyCheckin" and "checkin" are scoped, for example as "conv.checkin.42".
            // Every other key is global, so a convention's configuration overwrites global values
            // of the same name.
            String prefKey = Arrays.asList(PER_CONVENTION).contains(key) ? CONVENTION + key + "." + conventionId : key;
            Object value = config.opt(key);
            // The flag getters read booleans, so a flag must arrive as a JSON boolean. Numbers,
            // strings and nested JSON are stored as text, for example 3 as "3" and JSONObject.NULL
            // as "null".
            if (value instanceof Boolean) {
                editor.putBoolean(prefKey, (Boolean) value);
            } else {
                editor.putString(prefKey, String.valueOf(value));
            }
        }
        editor.apply();
    }

    /** Colours of a configuration as JSON (name to "#RRGGBB"). */
    public void setColors(String colors, String conventionId) {
        // Global colours are stored with conventionId "", under the key "colors.".
        putString("colors." + conventionId, colors);
    }

    /** The colours of the current convention, else the global ones; "" when none were delivered. */
    public String getColors() {
        String colors = getString("colors." + getCurrentConventionString());
        // Falls back to the global colours when the convention has none; with no convention
        // selected, both lookups read "colors.".
        return colors.isEmpty() ? getString("colors.") : colors;
    }

    /** The convention's menu items as a JSON array, and the timestamp of that menu. */
    public void setMenu(String items, String conventionId) {
        // Menus are kept under "conv.", so clearConventionHistory drops them and their timestamps.
        putString(CONVENTION + "menu." + conventionId, items);
    }

    public String getMenu(String conventionId) {
        return getString(CONVENTION + "menu." + conventionId);
    }

    public String getMenuTimestamp(String conventionId) {
        return getString(CONVENTION + "menuTimestamp." + conventionId);
    }

    /** -1 (also when never saved) makes the next sync fetch that part again. */
    public int getVersionConfig(String conventionId) {
        return prefs().getInt(VERSION + "config." + conventionId, -1);
    }

    public int getVersionOffline(String conventionId) {
        return prefs().getInt(VERSION + "offline." + conventionId, -1);
    }

    public int getVersionPersons(String conventionId) {
        return prefs().getInt(VERSION + "persons." + conventionId, -1);
    }
}
