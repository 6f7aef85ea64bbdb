package net.sqlcipher;

/**
 * Stand-in for SQLCipher for Android (its native libraries load only on Android): the cursor type
 * that greenDAO's EncryptedDatabase hands on as an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
