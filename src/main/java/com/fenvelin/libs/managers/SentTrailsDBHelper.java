/*
 * Opens the app-private SQLite file senttrails.db at schema version 1 through SQLiteOpenHelper,
 * using the application context. On first creation it makes one table keyed by trail id, so each
 * id can be stored once. An upgrade only logs the two versions and leaves the schema unchanged.
 */
package com.fenvelin.libs.managers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.util.GLog;

/**
 * DB Helper
 *
 */
public class SentTrailsDBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "senttrails.db";
    private static final int DATABASE_VERSION = 1;

    public SentTrailsDBHelper()
    {
        super(FenvelinApplication.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        GLog.i("senttrailsdb", "Creating database");
        db.execSQL("CREATE TABLE senttrails (trailid INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        GLog.i("senttrailsdb", "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

}
