package com.fenvelin.libs.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelin.libs.util.GLog;

/**
 * A manager for trails sent to the app servers
 */
public class SentTrailsManager
{
    /**
     * Keeps a static writable connection, opened on first use and reset by closeDB().
     */
    private static SentTrailsDBHelper dbhelper = null;

    private static SQLiteDatabase db = null;

    /**
     * init the db
     */
    private static synchronized void initDB()
    {
        if (db == null)
        {
            dbhelper = new SentTrailsDBHelper();
            db = dbhelper.getWritableDatabase();
        }
    }

    /**
     * Set sent status of a trail
     * @param trailid
     * @param sent
     */
    public static void setTrailSent(int trailid, boolean sent)
    {
        initDB();
        try
        {
            if (sent)
            {
                GLog.i("senttrailsdb", "trail sent : " + trailid);
                // Marking an already sent trail makes the insert fail on the primary key, and the
                // catch swallows it.
                db.execSQL("INSERT INTO senttrails VALUES (" + trailid + ");");
            } else
            {
                GLog.i("senttrailsdb", "trail unsent : " + trailid);
                // Deleting a trail that was never marked is a no-op.
                db.execSQL("delete from senttrails where trailid=" + trailid + ";");
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Get sent status of a trail
     * @param trailid
     * @return true if the trail was sent
     */
    static public boolean isTrailSent(int trailid){
        initDB();

        Cursor cursor = db.rawQuery("select trailid from senttrails where trailid=" + trailid + ";", null);

        // Any row means sent; the cursor is closed on both paths.
        try
        {
            if (cursor.moveToNext())
            {
                return true;
            }

            return false;
        } finally
        {
            cursor.close();
        }
    }

    /**
     * Close DB
     */
    static public synchronized void closeDB()
    {
        try
        {
            // Throws if never opened; it is caught and both fields are still reset, so the next
            // call reopens.
            dbhelper.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        dbhelper = null;
        db = null;
    }
}
