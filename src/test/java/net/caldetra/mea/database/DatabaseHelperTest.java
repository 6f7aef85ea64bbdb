/*
 * Checks database startup through AppProcess and DatabaseHelper. A fresh start creates one
 * database key and keeps it across restarts. An upgrade from schema 53 rebuilds tables with their
 * rows and resets the user. An upgrade of a plain schema 41 database copies its rows into an
 * encrypted database and switches key storage to the key store. The upgrade tests first build the
 * old files with raw SQLiteDatabase calls and call AppProcess.reset before the start that runs the
 * upgrade.
 */
package net.caldetra.mea.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.AESEncryption;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void startOpensBothDatabasesAndKeepsTheKey() throws Exception {
        AppProcess.start();
        String storedKey = GlobalPreferences.getInstance().getDatabaseKey();
        String key = DatabaseEncryptionHelper.getKey();
        // The stored key must be non-empty and the key in use 44 characters long.
        assertFalse(storedKey.isEmpty());
        assertEquals(44, key.length());
        assertTrue(AppSettings.marketDb.isOpen());
        // A DAO count shows the main database is open and answers queries.
        DatabaseController.getDaoSession().getConventionDao().count();

        // A second start must reuse both the stored key and the key in use, not replace them.
        AppProcess.start();
        assertNotNull(AppSettings.db);
        assertEquals(storedKey, GlobalPreferences.getInstance().getDatabaseKey());
        assertEquals(key, DatabaseEncryptionHelper.getKey());
    }

    @Test
    public void upgradeFrom53RecreatesTheListedTablesWithTheirRows() throws Exception {
        // An installed app with schema 53: person meta fields in their old shape, no WoiLike
        // table yet, and the market database already there.
        SQLiteDatabase market = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("mea-market-db"), null);
        // The market database exists beforehand at version 1, as on an installed app.
        market.setVersion(1);
        market.close();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.MEA_DB), null);
        // All current tables are created, then PERSON_META_FIELDS is replaced by an older shape
        // with an extra OLD_FLAG column and one row, and WOI_LIKE is dropped.
        DaoMaster.createAllTables(new StandardDatabase(old), false);
        old.execSQL("DROP TABLE PERSON_META_FIELDS");
        old.execSQL("CREATE TABLE PERSON_META_FIELDS (_id INTEGER PRIMARY KEY, PERSON_ID TEXT, DATA_VALUE TEXT, OLD_FLAG TEXT)");
        old.execSQL("INSERT INTO PERSON_META_FIELDS VALUES (7, 'p1', 'Berlin', 'x')");
        old.execSQL("DROP TABLE WOI_LIKE");
        old.setVersion(53);
        old.close();
        AppProcess.reset();
        // A current convention is set so that an empty value afterwards shows the preferences were
        // wiped.
        GlobalPreferences.getInstance().setCurrentConvention("12");

        AppProcess.start();

        DaoSession session = DatabaseController.getDaoSession();
        List<PersonMetaFields> fields = session.getPersonMetaFieldsDao().loadAll();
        // Row 7 survives the rebuild with its person id and value.
        assertEquals(1, fields.size());
        assertEquals("p1", fields.get(0).getPerson_id());
        assertEquals("Berlin", fields.get(0).getDataValue());
        // WOI_LIKE exists again and is empty.
        assertEquals(0, session.getWoiLikeDao().count());
        // step 54 resets the user: the global preferences are wiped
        assertEquals("", GlobalPreferences.getInstance().getCurrentConventionString());
    }

    @Test
    public void legacyUpgradeFrom41CopiesIntoTheEncryptedDatabaseAndSwitchesToTheKeyStore() throws Exception {
        // An installed app with the plain database of schema 41, a session stored with the user's
        // AES key, and the market database already there.
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase market = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mea-market-db"), null);
        market.setVersion(1);
        market.close();
        // The legacy plain database file, named mea-db.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mea-db"), null);
        DaoMaster.createAllTables(new StandardDatabase(old), false);
        old.execSQL("INSERT INTO PERSON_META_FIELDS (_id, PERSON_ID, DATA_VALUE) VALUES (7, 'p1', 'Berlin')");
        old.setVersion(41);
        old.close();
        AppProcess.reset();
        // The session identifier is stored AES-encoded with a user_key kept in the same
        // preferences file, and the key store is switched off.
        UserPreferences.INSTANCE.initUserPreferences("old");
        String key = AESEncryption.getInstance().generateAESKey();
        app.getSharedPreferences("old", Context.MODE_PRIVATE).edit().putString("user_key", key)
                .putString("sessionIdentifier", AESEncryption.getInstance().encodeString("old-session", key)).commit();
        GlobalPreferences.getInstance().setKeystoreEnabled(false);

        // init must succeed, mark the database encrypted and copy row 7 into it.
        assertTrue(DatabaseHelper.init(app));

        assertTrue(GlobalPreferences.getInstance().isDatabaseEncrypted());
        assertEquals("Berlin", DatabaseController.getDaoSession().getPersonMetaFieldsDao().load(7L).getDataValue());
        assertTrue(GlobalPreferences.getInstance().isKeystoreEnabled());
        // Re-reading the preferences after the switch to the key store must still decode the old
        // session.
        UserPreferences.INSTANCE.initUserPreferences("old");
        assertEquals("old-session", UserPreferences.INSTANCE.getSessionIdentifier());
    }
}
