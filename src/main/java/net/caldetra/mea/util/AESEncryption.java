/*
 * Encrypts and decrypts UTF-8 text with AES-256-GCM under a Base64 key, through one shared
 * instance. generateAESKey makes a key. encodeString puts a fresh 12-byte IV in front of the
 * cipher text and tag, then Base64-encodes the result. decodeString splits that IV back off to
 * decrypt. Both go through the cipher helper, so they always use the same IV and tag lengths.
 */
package net.caldetra.mea.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in GCM mode with keys and texts as Base64 strings. An encoded text is the random IV
 * followed by the cipher text.
 */
public class AESEncryption {

    /**
     * GCM's 96-bit IV; decodeString reads exactly this many leading bytes as the IV.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static AESEncryption sInstance;
    private final SecureRandom mRandom = new SecureRandom();

    public static synchronized AESEncryption getInstance() {
        if (sInstance == null) {
            sInstance = new AESEncryption();
        }
        return sInstance;
    }

    public String generateAESKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, mRandom);
            return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encodeString(String value, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each text gets a new random IV, because GCM must never reuse an IV under one key.
            mRandom.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // E.g. 5 bytes of text give 5 + 16 tag bytes = 21, plus the 12-byte IV = 33 bytes,
            // which is 44 Base64 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "" when the text was not encoded with this key. */
    public String decodeString(String value, String key) {
        try {
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
