/*
 * Upgrades greenDAO tables in place and moves data between databases. migrate renames each table
 * aside, creates it afresh through its DAO's static createTable, copies the columns both versions
 * share and drops the old copy. migrateToCipher runs migrate on the plain database, then copies
 * every schema table into the encrypted one. dropAllSaveCustomEvents rebuilds the whole schema but
 * passes the notes, reminders and event ratings tables through migrate. copyRows, columns and
 * value do the shared copying.
 */
package net.caldetra.mea.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.model.greenDao.EventRatingDao;
import net.caldetra.mea.model.greenDao.NoteDao;
import net.caldetra.mea.model.greenDao.ReminderDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Schema upgrades: recreates tables in the current schema and keeps their rows (the columns that
 * both the old and the new table have).
 */
public class MigrationHelper {

    private static final String TAG = "MigrationHelper";
    private static MigrationHelper sInstance;

    public static synchronized MigrationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MigrationHelper();
        }
        return sInstance;
    }

    /** Recreates the tables of these DAOs in the current schema and keeps their rows. */
    public void migrate(Database db, List<Class<? extends AbstractDao<?, ?>>> daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            String temp = table + "_MIGRATION";
            boolean exists = tableExists(db, table);
            if (exists) {
                // Clears a leftover temporary table so the rename cannot fail on the name.
                db.execSQL("DROP TABLE IF EXISTS \"" + temp + "\"");
                db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + temp + "\"");
            }
            // Created without IF NOT EXISTS, since the old table was renamed away. For a table
            // that never existed, this simply creates it empty.
            createTable(db, daoClass);
            if (exists) {
                copyRows(db, temp, db, table);
                db.execSQL("DROP TABLE \"" + temp + "\"");
            }
            Log.d(TAG, "migrated " + table);
        }
    }

    /**
     * Brings the plain database to the current schema for these DAOs, then copies every table of
     * the schema into the encrypted database.
     */
    public void migrateToCipher(Database plainDb, Database encryptedDb, List<Class<? extends AbstractDao<?, ?>>> daoClasses) {
        migrate(plainDb, daoClasses);
        // IF NOT EXISTS keeps the tables the encrypted database already has.
        DaoMaster.createAllTables(encryptedDb, true);
        for (AbstractDao<?, ?> dao : new DaoMaster(encryptedDb).newSession().getAllDaos()) {
            if (tableExists(plainDb, dao.getTablename())) {
                // Each table is emptied first, so copied rows do not add to, or clash on keys
                // with, rows already there. Tables absent from the plain database are left as they
                // are.
                encryptedDb.execSQL("DELETE FROM \"" + dao.getTablename() + "\"");
                copyRows(plainDb, dao.getTablename(), encryptedDb, dao.getTablename());
            }
        }
    }

    /**
     * Drops every table and creates the current schema. The user's own entries (notes, reminders,
     * event ratings) keep their rows; synced content is fetched again.
     */
    public void dropAllSaveCustomEvents(Database db) {
        List<Class<? extends AbstractDao<?, ?>>> saved = new ArrayList<>();
        saved.add(NoteDao.class);
        saved.add(ReminderDao.class);
        saved.add(EventRatingDao.class);
        List<String> savedTables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : saved) {
            savedTables.add(new DaoConfig(db, daoClass).tablename);
        }
        for (AbstractDao<?, ?> dao : new DaoMaster(db).newSession().getAllDaos()) {
            if (!savedTables.contains(dao.getTablename())) {
                db.execSQL("DROP TABLE IF EXISTS \"" + dao.getTablename() + "\"");
            }
        }
        migrate(db, saved);
        // Recreates the dropped tables empty; the saved ones already exist and are skipped.
        DaoMaster.createAllTables(db, true);
    }

    private static void createTable(Database db, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the table of " + daoClass.getSimpleName(), e);
        }
    }

    private static boolean tableExists(Database db, String table) {
        // Matches the name case-insensitively, so "NOTE" also finds "note".
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static List<String> columns(Database db, String table) {
        // LIMIT 0 returns no rows but still the column names. These are upper-cased so that
        // retainAll in copyRows matches names regardless of case.
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + table + "\" LIMIT 0", null);
        try {
            List<String> columns = new ArrayList<>();
            for (String column : cursor.getColumnNames()) {
                columns.add(column.toUpperCase());
            }
            return columns;
        } finally {
            cursor.close();
        }
    }

    /** Copies the rows of the columns that both tables have. */
    private static void copyRows(Database from, String fromTable, Database to, String toTable) {
        List<String> common = columns(to, toTable);
        // Keeps the common columns in the target's order, e.g. old (_id, NAME, OLD) and new (_id,
        // NAME, NEW) give ["_ID", "NAME"]. Without any shared column, nothing is copied.
        common.retainAll(columns(from, fromTable));
        if (common.isEmpty()) {
            return;
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : common) {
            names.append(names.length() > 0 ? "," : "").append('"').append(column).append('"');
            marks.append(marks.length() > 0 ? "," : "").append('?');
        }
        // Within one database, a single INSERT … SELECT copies everything. Across two connections,
        // each row is read and then inserted with bound values.
        if (from == to) {
            to.execSQL("INSERT INTO \"" + toTable + "\" (" + names + ") SELECT " + names + " FROM \"" + fromTable + "\"");
            return;
        }
        String insert = "INSERT INTO \"" + toTable + "\" (" + names + ") VALUES (" + marks + ")";
        Cursor cursor = from.rawQuery("SELECT " + names + " FROM \"" + fromTable + "\"", null);
        try {
            while (cursor.moveToNext()) {
                Object[] values = new Object[common.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(cursor, i);
                }
                to.execSQL(insert, values);
            }
        } finally {
            cursor.close();
        }
        Log.d(TAG, "copied " + fromTable + " " + Arrays.toString(common.toArray()));
    }

    private static Object value(Cursor cursor, int index) {
        // Reads each cell by its SQLite storage type, so integers, reals, blobs and NULLs reach
        // the insert unchanged; text takes the default branch.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(index);
        }
    }
}
