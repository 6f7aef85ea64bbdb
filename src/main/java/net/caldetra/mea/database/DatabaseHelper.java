/*
 * Opens the app's greenDAO databases and moves old installs from a plain database onto an
 * encrypted one. init builds three open helpers: an encrypted app database, a market database, and
 * the plain legacy database. Both app helpers route upgrades into makeDatabaseUpgrade, which
 * collects DAO classes to migrate and raises reset flags in static fields. If the plain file
 * exists and the encrypted flag is unset, opening it runs that upgrade; init then closes it.
 * Either way, init opens the encrypted database with the key from DatabaseEncryptionHelper and
 * applies the collected flags. Both app-database onUpgrade callbacks clear this shared state
 * before each upgrade.
 */
package net.caldetra.mea.database;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.refac.user.UserDataController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.model.greenDao.ChatDao;
import net.caldetra.mea.model.greenDao.ContextHintDao;
import net.caldetra.mea.model.greenDao.ConventionDao;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.model.greenDao.DocumentHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.EventRatingDao;
import net.caldetra.mea.model.greenDao.EventsHaveQuizDao;
import net.caldetra.mea.model.greenDao.LanguagesDao;
import net.caldetra.mea.model.greenDao.LocationsDao;
import net.caldetra.mea.model.greenDao.MetaFieldOptionsDao;
import net.caldetra.mea.model.greenDao.MetaFieldsDao;
import net.caldetra.mea.model.greenDao.NewsDao;
import net.caldetra.mea.model.greenDao.NoteDao;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.PersonHasTagsDao;
import net.caldetra.mea.model.greenDao.PersonListConfigurationDao;
import net.caldetra.mea.model.greenDao.PersonMetaFieldsDao;
import net.caldetra.mea.model.greenDao.PoiDao;
import net.caldetra.mea.model.greenDao.PoiLayerDao;
import net.caldetra.mea.model.greenDao.QuizDao;
import net.caldetra.mea.model.greenDao.QuizHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.ReminderDao;
import net.caldetra.mea.model.greenDao.SAMLDao;
import net.caldetra.mea.model.greenDao.SurveyDao;
import net.caldetra.mea.model.greenDao.TicketDao;
import net.caldetra.mea.model.greenDao.WallOfIdeaDao;
import net.caldetra.mea.model.greenDao.WhiteListEntryDao;
import net.caldetra.mea.model.greenDao.WoiLikeDao;
import net.caldetra.mea.model.greenDao.WoiPostDao;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MigrationHelper;
import net.caldetra.mea.util.localization.L;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

/**
 * General helper to create database instances.
 */
public class DatabaseHelper {

    /**
     * File name of the encrypted app database; the plain legacy file is "mea-db".
     */
    public static final String MEA_DB = "mea-cipher-db";
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * DAO classes handed to the single migrate or migrateToCipher call of an upgrade. Steps only
     * append, so a class can appear twice: ConventionProfileDao is added by steps 39 and 45, and
     * PoiDao by steps 49 and 50.
     */
    private static List<Class<? extends AbstractDao<?, ?>>> mTablesToDrop = new ArrayList<>();
    /**
     * Raised by upgrade step 42 and consumed once by init, which lowers it after switching
     * preferences to the keystore.
     */
    private static boolean mSwitchToKeystore;

    // cipher helper to create a encrypted database
    private static DaoMaster.OpenHelper mCipherHelper;
    /**
     * Reset flags raised during an upgrade; init applies them only after the encrypted database
     * and market database have opened.
     */
    private static boolean mResetOfflineVersion;
    private static boolean mResetPersonTimestamp;
    private static boolean mResetUser;
    /**
     * Set when the market database is created from scratch; init then runs the full content reset
     * and clears it again.
     */
    public static boolean isContainerUpdate;

    /**
     * Returns false when the key is empty or anything throws while opening the encrypted database
     * or applying resets. Otherwise it returns true, including when AppSettings.db was already
     * set, in which case no database is opened.
     */
    public static boolean init(Application app){
        Log.i(TAG, "#### DatabaseHelper init ####");

        /**
         * Create a helper that handles table creation of the app's database.
         */
        mCipherHelper = new DaoMaster.OpenHelper(app, MEA_DB, null) {
            @Override
            public void onCreate(Database db) {
                super.onCreate(db);
            }

            // Clears the list and flags first because makeDatabaseUpgrade only appends and raises;
            // leftovers from an earlier upgrade would otherwise be migrated or applied again.
            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                mTablesToDrop.clear();
                mResetOfflineVersion = false;
                mResetPersonTimestamp = false;
                mResetUser = false;

                DatabaseHelper.makeDatabaseUpgrade(db, oldVersion, newVersion);
            }
        };

        /**
         * Create a helper that handles the table creation of the market database.
         */
        net.caldetra.mea.model.marketDao.DaoMaster.OpenHelper marketHelper = new net.caldetra.mea.model.marketDao.DaoMaster.OpenHelper(app, "mea-market-db", null) {
            @Override
            public void onCreate(Database db) {
                super.onCreate(db);

                // A new market database counts as a container update, handled further down once
                // the encrypted database is open.
                isContainerUpdate = true;
            }

            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                super.onUpgrade(db, oldVersion, newVersion);
            }
        };

        /**
         * Create a helper that handles table creation of the app's database.
         */
        DaoMaster.OpenHelper plainHelper = new DaoMaster.OpenHelper(Controller.getInstance().getCurrentApplication(), "mea-db", null){
            @Override
            public void onCreate(Database db) {
                Log.i(TAG, "-> onCreate mea-db");
                super.onCreate(db);
            }

            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                // Same reset as the encrypted helper; for this plain file, a range that includes
                // step 53 also copies the data into the encrypted database.
                mTablesToDrop.clear();
                mResetOfflineVersion = false;
                mResetPersonTimestamp = false;
                mResetUser = false;

                DatabaseHelper.makeDatabaseUpgrade(db, oldVersion, newVersion);
            }
        };

        // Existence of this file, together with the encrypted flag, picks the legacy branch or the
        // cleanup branch.
        File unSecuredDb = app.getDatabasePath("mea-db");

        // Step 53 sets the encrypted flag, so once a legacy upgrade has passed it, later calls
        // take the cleanup branch and delete the plain file.
        if (!GlobalPreferences.getInstance().isDatabaseEncrypted() && unSecuredDb.exists()) {
            Log.d(TAG, "# INIT OLD MEA DB");

            DatabaseController.renewMarketSession();

            // open database cause it will be update to encrypted
            plainHelper.getWritableDatabase();

            // clean up old mea db related folders
            cleanFolders(app.getFilesDir() + "/CachedDocuments/", false);
            // Only this folder is removed itself; the other two are emptied and kept.
            cleanFolders(app.getFilesDir() + "/CashedPictures/", true);
            cleanFolders(app.getFilesDir() + "/GenericContent/", false);

            // close current database; the encrypted one is opened below
            plainHelper.close();
            // Upgrade steps 53 to 58 may store the plain database in AppSettings.db. It is cleared
            // so the null check below still opens the encrypted database.
            AppSettings.db = null;
        } else {
            Log.d(TAG, "# CleanUp");
            // The plain file and its journal are deleted here only when they are no longer needed
            // for a migration.
            File old = app.getDatabasePath("mea-db");
            if (old.exists()) {
                Log.d(TAG, "-> old mea db found and delete");
                old.delete();
            }

            old = app.getDatabasePath("mea-db-journal");
            if (old.exists()) {
                Log.d(TAG, "-> old mea db journal found and delete");
                old.delete();
            }
        }

        // switch shared preferences to use Android KeyStore to generate
        // and store keys; the flag is set by the legacy upgrade above
        if (mSwitchToKeystore) {
            UserPreferences.INSTANCE.switchToKeyStore();
            // Lowered so the preference switch happens once per upgrade that passed step 42.
            mSwitchToKeystore = false;
        }

        Log.d(TAG, "# INIT NEW DB");
        // Skips all opening when a database is already set. The legacy branch clears it, so after
        // a migration this block always runs.
        if (AppSettings.db == null) {
            Log.d(TAG, "# DB is null");

            // check if we have a database key to create our database session
            if (!DatabaseEncryptionHelper.getKey().isEmpty()) {
                Log.d(TAG, "# Found key encrypt db");

                // Any exception from here through the resets makes init return false; steps
                // completed before it stay in effect.
                try {
                    // create encrypted database
                    AppSettings.db = mCipherHelper.getEncryptedWritableDb(DatabaseEncryptionHelper.getKey());

                    // if all was okay we can renew our database session
                    DatabaseController.renewSession();

                    // Opening the market database may run its onCreate and set isContainerUpdate,
                    // so this must come before the check below.
                    if (AppSettings.marketDb == null) {
                        AppSettings.marketDb = marketHelper.getWritableDatabase();
                        DatabaseController.renewMarketSession();
                    }

                    // User data is synced before the logout and the deletions that follow.
                    if (isContainerUpdate) {
                        UserDataController.INSTANCE.syncUserData();
                        // Logout
                        if (UserManager.INSTANCE.isLoggedIn()) {
                            UserManager.INSTANCE.logout();
                        }
                        // Reset localization data
                        L.resetLocalization();
                        // Drop content related database tables
                        ConventionQueries.getInstance().deleteMeaContent();
                        // Delete caches
                        GlobalPreferences.getInstance().deleteSharedPreferences();
                        // Lowered so a later init in the same process does not repeat the
                        // container reset.
                        isContainerUpdate = false;
                    }

                    // apply the resets flagged during migration
                    if (mResetUser) {
                        // Set by steps 54, 56 and 57; the standard user is selected before shared
                        // preferences are cleared.
                        UserManager.INSTANCE.switchUser("standardUser");
                        GlobalPreferences.getInstance().deleteSharedPreferences();
                    }

                    if (mResetOfflineVersion) {
                        // Set by steps 44, 48 to 51 and 58.
                        GlobalPreferences.getInstance().resetAllVersions();
                    }

                    if (mResetPersonTimestamp) {
                        // Set by steps 52 and 54.
                        new PersonQueries().deleteTimestamps();
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                Log.e(TAG, "# No key found to encrypt db");
                // No database is opened in this case.
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every entry directly inside path. A subfolder is removed only if it is empty,
     * because File.delete does not remove non-empty directories. With removePath the folder itself
     * is deleted too, under the same rule. A path that is not a directory is ignored.
     */
    private static void cleanFolders(String path, boolean removePath) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }

            // delete the path
            if (removePath) {
                dir.delete();
            }
        }
    }

    /**
     * Upgrades the database step by step from the old to the new version.
     * Old database is upgraded to new cipher database.
     */
    private static void makeDatabaseUpgrade(Database db, int oldVersion, int newVersion) {

        // Each step adds its tables and flags, then recurses to newVersion - 1 until it reaches
        // oldVersion + 1. There a single migrate call handles the whole collected list. For
        // example, 55 to 58 adds WoiLikeDao in step 58 and sets mResetUser in step 57, then step
        // 56 migrates with just WoiLikeDao. Step 53, once the lower steps are done, copies the plain
        // database into the encrypted one. Versions outside 38 to 58 match no case and change
        // nothing.
        GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
        // Only newVersion picks the step; oldVersion serves only to decide when to stop recursing.
        switch (newVersion) {
            // Lowest step: it neither recurses nor migrates, and it empties the list. A range
            // starting at 37 therefore ends here with no migrate call, and the DAOs collected by
            // higher steps are dropped.
            case 38:
                MigrationHelper.getInstance().dropAllSaveCustomEvents(db);
                globalPreferences.deleteSharedPreferences();
                mTablesToDrop.clear();
                break;
            case 39:
                mTablesToDrop.add(LocationsDao.class);
                mTablesToDrop.add(ConventionDao.class);
                mTablesToDrop.add(PersonDao.class);
                mTablesToDrop.add(PersonHasTagsDao.class);
                mTablesToDrop.add(ConventionProfileDao.class);
                mTablesToDrop.add(ChatDao.class);
                mTablesToDrop.add(NewsDao.class);
                mTablesToDrop.add(ContextHintDao.class);
                mTablesToDrop.add(SurveyDao.class);
                mTablesToDrop.add(NoteDao.class);
                mTablesToDrop.add(DocumentHaveUserGroupDao.class);

                // Example from 38 to 41: step 41 adds two quiz DAOs, step 40 adds
                // WhiteListEntryDao, and this step adds eleven more. Since oldVersion is 38, it
                // then migrates all fourteen.
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                // Runs after the deeper steps or the migrate call, so preferences are cleared for
                // every range passing step 39.
                globalPreferences.deleteSharedPreferences();
                break;

            case 40:
                // add white list item table
                mTablesToDrop.add(WhiteListEntryDao.class);

                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 41:
                // add quiz tables
                mTablesToDrop.add(QuizDao.class);
                mTablesToDrop.add(QuizHaveUserGroupDao.class);

                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 42:
                // switch all preferences values to encrypted storage
                if (oldVersion != newVersion - 1) {
                    // Adds no tables; it only passes the list down or migrates what higher steps
                    // collected.
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                // reference flag to upgrade to key store support
                mSwitchToKeystore = true;
                break;

            case 43:
                // add quiz junction table
                mTablesToDrop.add(EventsHaveQuizDao.class);

                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 44:
                // force update to all caches and version
                mResetOfflineVersion = true;

                // add event rating table
                mTablesToDrop.add(EventRatingDao.class);

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 45: // 2.20
                Log.e(TAG, "migrate 2.20");
                // add ticket table
                mTablesToDrop.add(TicketDao.class);
                // Already added by step 39, so a range covering both lists it twice.
                mTablesToDrop.add(ConventionProfileDao.class);

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 46: // 2.21
                Log.e(TAG, "migrate 2.21");
                // add wall of ideas tables
                mTablesToDrop.add(WallOfIdeaDao.class);
                mTablesToDrop.add(WoiPostDao.class);

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 47: // 2.22
                Log.e(TAG, "migrate 2.22");
                // add reminder table
                mTablesToDrop.add(ReminderDao.class);

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 48: // 2.23
                Log.e(TAG, "migrate 2.23");

                // Step 48 adds no tables and only forces a reset of the offline versions.
                mResetOfflineVersion = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 49: // 2.24
                Log.e(TAG, "migrate 2.24");

                // POI Update implementation
                mTablesToDrop.add(PoiDao.class);
                // PoiDao is added again by step 50.
                mTablesToDrop.add(PoiLayerDao.class);

                mResetOfflineVersion = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 50: // 2.25
                Log.e(TAG, "migrate 2.25");
                // POI Update implementation
                mTablesToDrop.add(PoiDao.class);

                // LanguagesDao for multi language
                mTablesToDrop.add(LanguagesDao.class);

                // Delete Conventions
                globalPreferences.deleteSharedPreferences();
                // Convention history and selection are cleared, and the language is reset to the
                // device's language code, before the lower steps run.
                globalPreferences.clearConventionHistory();
                globalPreferences.setCurrentConvention("");
                globalPreferences.setCurrentLanguage(Locale.getDefault().getLanguage(), "");

                mResetOfflineVersion = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 51: // 2.26
                Log.e(TAG, "migrate 2.26");

                mResetOfflineVersion = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 52: // 2.27
                Log.e(TAG, "migrate 2.27");

                mResetPersonTimestamp = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                } else {
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }
                break;

            case 53: // 2.29
                Log.e(TAG, "migrate 2.29");

                // Assigned before recursing, so the passed database becomes global for any range
                // that includes step 53; init drops it when it closes the plain database.
                AppSettings.db = db;

                // update over database
                if (oldVersion != newVersion - 1) {
                    // No migrate call follows even when oldVersion is 52: migrateToCipher below
                    // receives the collected list instead.
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                }
                // After the lower steps, if any: copies the plain database into the encrypted one
                // opened with the stored key. It then marks the database encrypted, so a later
                // init deletes the plain file instead of upgrading it.
                MigrationHelper.getInstance().migrateToCipher(db, mCipherHelper.getEncryptedWritableDb(DatabaseEncryptionHelper.getKey()), mTablesToDrop);
                // Set only after migrateToCipher returns, so a throw during the copy leaves the
                // flag unset.
                globalPreferences.setDatabaseEncrypted(true);
                break;

            case 54: // 2.30
                Log.e(TAG, "migrate 2.30");
                mResetPersonTimestamp = true;
                // Both user data and person timestamps are reset because step 54 adds the person
                // meta field tables.
                mResetUser = true;

                mTablesToDrop.add(MetaFieldsDao.class);
                mTablesToDrop.add(MetaFieldOptionsDao.class);
                mTablesToDrop.add(PersonListConfigurationDao.class);
                mTablesToDrop.add(PersonMetaFieldsDao.class);

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                }
                else {
                    // The bottom step stores the database being upgraded. When the range reaches
                    // 53, that step does this instead.
                    AppSettings.db = db;
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                break;

            case 55: // 2.32
                Log.e(TAG, "migrate 2.32");

                // SAML table added for ranges that reach step 55.
                mTablesToDrop.add(SAMLDao.class);

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                }
                else {
                    AppSettings.db = db;
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                break;

            case 56: // 2.33
                Log.e(TAG, "migrate 2.33");

                // Steps 56 and 57 add no tables; they only request the switch to the standard
                // user.
                mResetUser = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                }
                else {
                    AppSettings.db = db;
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                break;

            case 57: // 2.37
                Log.e(TAG, "migrate 2.37");

                mResetUser = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                }
                else {
                    AppSettings.db = db;
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                break;

            case 58: // 2.38
                Log.e(TAG, "migrate 2.38");

                // With oldVersion 57, this step alone migrates, and WoiLikeDao is the only table
                // in the list.
                mTablesToDrop.add(WoiLikeDao.class);
                mResetOfflineVersion = true;

                // update over database
                if (oldVersion != newVersion - 1) {
                    makeDatabaseUpgrade(db, oldVersion, newVersion - 1);
                }
                else {
                    // AppSettings.db is set before migrating so it holds the upgraded database
                    // when init resumes.
                    AppSettings.db = db;
                    MigrationHelper.getInstance().migrate(db, mTablesToDrop);
                }

                break;
        }
    }

}
