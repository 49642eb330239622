package com.fenvelin.libs.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelin.libs.util.GLog;

/**
 * A manager for the transactions linked to trails
 */
public class TrailsTransactionsManager
{
    /**
     * Static connection opened on first use and reset by closeDB().
     */
    private static TrailsTransactionsDBHelper dbhelper = null;

    private static SQLiteDatabase db = null;

    /**
     * init the db
     */
    private static void initDB()
    {
        if (db == null)
        {
            dbhelper = new TrailsTransactionsDBHelper();
            db = dbhelper.getWritableDatabase();
        }
    }

    /**
     * Store the transaction for a trail, replacing any existing one
     * @param trailid
     * @param id_transaction
     */
    public static void addTransaction(int trailid, int id_transaction)
    {
        initDB();
        try
        {
            // The delete before insert keeps one row per trail, since the primary key would reject
            // a second insert.
            db.execSQL("DELETE FROM transactions WHERE trailid = " + trailid + ";");
            // The two statements are not in a transaction; if the insert fails after the delete,
            // the trail has no transaction.
            db.execSQL("INSERT INTO transactions VALUES (" + trailid + "," + id_transaction + ");");
            GLog.i("sity-action", "added transaction trailid=" + trailid +" id_transaction="+id_transaction);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the transactionID for the specified trail id, -1 if none is found
     * @param trailid
     * @return
     */
    static public int getTransactionIDForTrail(int trailid){
        initDB();

        Cursor cursor = db.rawQuery("select id_transaction from transactions where trailid=" + trailid + ";", null);

        // Returns the first row's id; the cursor is closed before returning.
        if (cursor.moveToNext())
        {
            int id_transaction = cursor.getInt(0);
            cursor.close();
            GLog.i("sity-action", "existing transaction found - id_transaction=" + id_transaction);
            return id_transaction;
        }
        else {
            cursor.close();
            GLog.i("sity-action", "no existing transaction found");
            return -1;
        }
    }

    /**
     * Close DB
     */
    static public synchronized void closeDB()
    {
        try
        {
            // Throws if never opened; it is caught and the fields reset so the next call reopens.
            dbhelper.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        dbhelper = null;
        db = null;
    }
}
