package com.fenvelin.libs.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A manager for trails and (their maps) downloads tracking
 */
public class TrailMapsManager
{
    /**
     * Static connection opened on first use; initDB is not synchronized, unlike closeDB.
     */
    private static TrailMapsDBHelper dbhelper = null;

    private static SQLiteDatabase db = null;

    /**
     * init the db
     */
    private static void initDB()
    {
        if (db == null)
        {
            dbhelper = new TrailMapsDBHelper();
            db = dbhelper.getWritableDatabase();
        }
    }

    /**
     * Mark a trail as downloaded
     * @param trailid
     */
    public static void addDownload(int trailid)
    {
    	// Ids of zero or below are ignored without opening the database.
    	if (trailid>0)
    	{
	        initDB();
	        try
	        {
	                // A duplicate id fails on the primary key and is swallowed, so marking twice
	                // is harmless.
	                db.execSQL("INSERT INTO downloadedtrails VALUES (" + trailid + ");");
	        } catch (Exception e)
	        {
	        }
    	}
    }

    /**
     * Clear all downloads status
     */
    public static void clearDownloads()
    {
    	initDB();
    	db.execSQL("DELETE FROM downloadedtrails;");
    }
    
    /**
     * Get download status of a trail's maps
     * @param trailid
     * @return true if the trail maps were downloaded
     */
    static public boolean isTrailMapsDownloaded(int trailid){
        initDB();

        Cursor cursor = db.rawQuery("select trailid from downloadedtrails where trailid=" + trailid + ";", null);

        // Any row means downloaded; the cursor is closed before returning.
        try
        {
            if (cursor.moveToNext())
            {
                return true;
            }
        } finally
        {
            cursor.close();
        }

        return false;
    }

    /**
     * Close DB
     */
    static public synchronized void closeDB()
    {
        try
        {
            // Throws if never opened; it is caught and the fields are reset so the next call
            // reopens.
            dbhelper.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        dbhelper = null;
        db = null;
    }
}
