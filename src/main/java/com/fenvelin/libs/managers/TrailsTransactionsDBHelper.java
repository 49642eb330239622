/*
 * Opens the app-private SQLite file trailstransactions.db at schema version 1 using the
 * application context. Its transactions table is keyed by trail id with one id_transaction column,
 * so each trail maps to at most one transaction. An upgrade only logs the versions, and both
 * callbacks log under the trailmapsdb tag.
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
public class TrailsTransactionsDBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "trailstransactions.db";
    private static final int DATABASE_VERSION = 1;

    public TrailsTransactionsDBHelper()
    {
        super(FenvelinApplication.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        GLog.i("trailmapsdb", "Creating database");
        db.execSQL("CREATE TABLE transactions (trailid INTEGER PRIMARY KEY, id_transaction INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        GLog.i("trailmapsdb", "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

}
