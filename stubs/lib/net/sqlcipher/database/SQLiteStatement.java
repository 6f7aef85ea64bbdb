/*
 * Every method forwards to the wrapped Android framework statement, so unlike SQLCipher nothing it
 * writes is encrypted.
 */
package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher for Android: a compiled statement of the plain SQLite database behind
 * the SQLiteDatabase stand-in.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindBlob(int index, byte[] value) {
        mStatement.bindBlob(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void execute() {
        mStatement.execute();
    }

    public long executeInsert() {
        return mStatement.executeInsert();
    }

    public long simpleQueryForLong() {
        return mStatement.simpleQueryForLong();
    }

    public void close() {
        mStatement.close();
    }
}
