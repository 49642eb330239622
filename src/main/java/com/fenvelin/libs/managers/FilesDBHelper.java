/*
 * Opens, and on first use creates, the SQLite database mapscache.db, which holds one row per file
 * name with a date, three integer columns and a keep flag.
 */
package com.fenvelin.libs.managers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.util.GLog;

public class FilesDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mapscache.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onCreate runs only
     * when the database does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;


    // Constructor
    public FilesDBHelper() {
        super(FenvelinApplication.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GLog.i("filesdbmanager","Creating database and index for the first time");
        // 1. Create Table
        db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME, alwayskeep INTEGER)");
        // 2. Create Index
        db.execSQL("CREATE UNIQUE INDEX IndexFilename ON FileDates (filename);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so a version bump leaves the existing table unchanged.
        GLog.i("filesdbmanager","Upgrading database from version " + oldVersion + " to " + newVersion);
    }
}
