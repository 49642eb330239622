/*
 * Keeps user flags in a SQLite file under the app's storage directory and returns them as
 * FlagPoint markers. One static connection is opened lazily by initDB, which every method except
 * closeDB calls first, and it stays open until closeDB. Rows live in NewFlags, keyed by flagid,
 * with x holding the latitude and y the longitude.
 */
package com.fenvelin.libs.tagpoint;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelin.globals.S;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.places.GeoMarker;

import java.io.File;
import java.util.ArrayList;

public class FlagsManager {
	static private SQLiteDatabase dbTag = null;
	
	/**
	 * Both CREATE steps rely on exceptions: when a table already exists, its CREATE throws, the
	 * error is printed and the rest of that try is skipped. When NewFlags is created, rows from
	 * the older Flags table are copied with NULL ids so that autoincrement numbers them, and then
	 * Flags is dropped.
	 */
	static public void initDB() {
		if (dbTag == null) {
			// open the database
			dbTag = SQLiteDatabase.openOrCreateDatabase(new File(StorageOptions.getCurrentStoragePath()+File.separator+ S.getStorageDirName() +File.separator+ "flagfile.db"), null);

			// add a new table to the database if 
			// it does not exist already
			try {
				dbTag.execSQL(
				    "CREATE TABLE Flags (name TEXT, description TEXT, image TEXT, type TEXT,url TEXT, x NUMERIC, y NUMERIC);");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dbTag.execSQL(
				    "CREATE TABLE NewFlags (flagid INTEGER PRIMARY KEY autoincrement, name TEXT, description TEXT, type TEXT, url TEXT, x NUMERIC, y NUMERIC);");
			    dbTag.execSQL("INSERT INTO NewFlags SELECT NULL, name, description, type, url, x, y FROM Flags");
			    dbTag.execSQL("DROP TABLE Flags");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the largest stored flagid plus one, so a maximum of 7 gives 8.
	 */
	static public int getNextFlagID() {
		initDB();
		Cursor c = dbTag.rawQuery("select MAX (flagid) from NewFlags;", null);
		c.moveToNext();
		int nextID = c.getInt(0);
		c.close();
		nextID++;
		return nextID;
	}
	
	static public boolean  addFlag(String name, String desc, String img, String type, String url, double lat,double lng) {
		boolean ret = false;
		initDB();
		if (dbTag != null) {
			try {
				// The event is recorded on every attempt, even when the flag turns out to be a
				// duplicate.
				AnalyticsTracker.instance().addEvent("FLAGS", "ADD_FLAG");
				// A flag counts as a duplicate when its name, latitude, longitude and url all
				// match; description and type are not compared.
				Cursor c = dbTag.rawQuery("select COUNT (*) from NewFlags where name=? and x="+lat+" and y="+lng+" and url=?;", new String[] {name, url});
				c.moveToNext();
				int nb = c.getInt(0);
				c.close();
				// Only an insert makes the result true; a duplicate or any exception returns
				// false.
				if (nb == 0) {
					// The id comes from getNextFlagID rather than from autoincrement.
					dbTag.execSQL("INSERT INTO NewFlags VALUES ("+getNextFlagID()+",?,?,?,?," +
							lat + "," + lng + ");", new Object[] {name, desc, type, url});
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	static public  ArrayList<GeoMarker> getFlags() {
		ArrayList<GeoMarker> vec = new ArrayList<GeoMarker>();
		try {
			Cursor cursor;
			initDB();
			if (dbTag != null) {
				// Columns are read by their position in this SELECT. On any error, the flags read
				// so far are returned.
				cursor = dbTag.rawQuery("SELECT flagid,name,description,type,url,x,y FROM NewFlags;", null);
				if (cursor.getCount()>0) 
					while (cursor.moveToNext()) {
						FlagPoint f = new FlagPoint();
						f.flagid=cursor.getInt(0);
						f.name=cursor.getString(1);
						f.desc=cursor.getString(2);
						f.type=cursor.getString(3);
						f.url=cursor.getString(4);
						f.lat = cursor.getDouble(5);
						f.lng = cursor.getDouble(6);
						vec.add(f);
					}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vec;
	}
	
	public static void removeAllFlags() {
		try {
			initDB();
			if (dbTag != null) {
				dbTag.execSQL("DELETE FROM NewFlags;");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeFlagWithID(int flagid) {
		try {
			initDB();
			if (dbTag != null) {
				dbTag.execSQL("DELETE FROM NewFlags WHERE flagid="+flagid+";");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * A ROLLBACK is tried first and any error from it is ignored. Setting dbTag to null lets the
	 * next call reopen the file through initDB.
	 */
	public static void closeDB()
	{
		if (dbTag != null)
		{
			try {
				dbTag.execSQL("ROLLBACK;");
			} catch (Exception e) {
			}
			dbTag.close();
			dbTag=null;
		}
	}
}
