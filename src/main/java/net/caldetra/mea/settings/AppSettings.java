package net.caldetra.mea.settings;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.greenrobot.greendao.database.Database;

/**
 * Process-wide handles: the open app database, the open market database and the app's files
 * folder (the root of the cached files).
 */
public class AppSettings {
    public static Database db;
    public static SQLiteDatabase marketDb;
    public static File rootDir;
}
