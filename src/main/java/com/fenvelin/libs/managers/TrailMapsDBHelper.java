/*
 * Opens the app-private SQLite file trailmapsstatus.db at schema version 1 using the application
 * context. On first creation it builds the downloadedtrails table, whose integer primary key
 * stores each trail id once. An upgrade only logs the old and new versions and does not change the
 * schema.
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
public class TrailMapsDBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "trailmapsstatus.db";
    private static final int DATABASE_VERSION = 1;

    public TrailMapsDBHelper()
    {
        super(FenvelinApplication.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        GLog.i("trailmapsdb", "Creating database");
        db.execSQL("CREATE TABLE downloadedtrails (trailid INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        GLog.i("trailmapsdb", "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

}
