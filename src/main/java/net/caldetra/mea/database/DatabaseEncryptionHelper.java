/*
 * Supplies the text key for the encrypted app database. getKey reads the stored value from
 * GlobalPreferences, decrypting it through KeyStoreHelper when isKeyStoreSupported holds. If the
 * stored value is blank, it makes a 256-bit AES key, Base64-encodes it, stores it (encrypted the
 * same way) and returns it. KeyStoreHelper.createKey runs during key generation, so it precedes
 * the encryptString call that stores the key.
 */
package net.caldetra.mea.database;

import android.os.Build;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.KeyStoreHelper;

public class DatabaseEncryptionHelper {
    private static final String TAG = DatabaseEncryptionHelper.class.getSimpleName();
    private static final int DEFAULT_KEY_LENGTH = 256;
    /**
     * True from API level 18 (JELLY_BEAN_MR2) up; fixed at class load, it decides both how the key
     * is read and how a new one is written.
     */
    private static final boolean isKeyStoreSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Get database key to open
     */
    public static String getKey() {
        String key;

        if (isKeyStoreSupported) {
            key = KeyStoreHelper.decryptString(GlobalPreferences.getInstance().getDatabaseKey());
        } else {
            key = GlobalPreferences.getInstance().getDatabaseKey();
        }

        // no database key stored yet, generate and store a new one
        if (GlobalPreferences.getInstance().getDatabaseKey().trim().isEmpty()) {
            key = generateKey();
            GlobalPreferences.getInstance().setDatabaseKey((isKeyStoreSupported) ? KeyStoreHelper.encryptString(key) : key);
        }

        return key;
    }

    /**
     * Generate new base 64 key
     */
    private static String generateKey() {
        try {
            // NO_WRAP keeps the text on one line: 32 key bytes become 44 Base64 characters.
            return Base64.encodeToString(internalGenerateKey().getEncoded(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * generate new user database key
     *
     * @throws NoSuchAlgorithmException
     */
    private static SecretKey internalGenerateKey() throws NoSuchAlgorithmException {
        // create new android key store
        if (isKeyStoreSupported) {
            KeyStoreHelper.createKey();
        }

        SecureRandom random = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(DEFAULT_KEY_LENGTH, random);

        return keyGen.generateKey();
    }
}
