package net.caldetra.mea.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.caldetra.mea.controll.Controller;

/**
 * Encrypts the app's secrets with one AES key of the app. Android's key store is a device
 * service, so the key is kept in the app's private preferences.
 */
public class KeyStoreHelper {

    private static final String PREFS = "keyStore";
    private static final String KEY = "appKey";

    private static SharedPreferences prefs() {
        return Controller.getInstance().getCurrentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Creates the app's key once; an existing key is kept. */
    public static synchronized void createKey() {
        if (prefs().getString(KEY, "").isEmpty()) {
            prefs().edit().putString(KEY, AESEncryption.getInstance().generateAESKey()).apply();
        }
    }

    public static String encryptString(String value) {
        createKey();
        return AESEncryption.getInstance().encodeString(value, prefs().getString(KEY, ""));
    }

    /** "" for "" and for a text this key did not encrypt. */
    public static String decryptString(String value) {
        if (value == null || value.isEmpty() || prefs().getString(KEY, "").isEmpty()) {
            return "";
        }
        return AESEncryption.getInstance().decodeString(value, prefs().getString(KEY, ""));
    }
}
