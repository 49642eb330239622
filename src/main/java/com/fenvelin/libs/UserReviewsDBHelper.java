/*
 * Opens reviews.db and creates the Reviews table the first time; reviewid autoincrements, and the
 * column order matches the positional INSERT and index reads in UserReviews.
 */
package com.fenvelin.libs;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.util.GLog;

public class UserReviewsDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "reviews.db";

	public UserReviewsDBHelper() {
		super(FenvelinApplication.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		GLog.i("userreviewsdb", "Creating database");
		db.execSQL("CREATE TABLE Reviews (reviewid INTEGER PRIMARY KEY autoincrement, trailid INTEGER, rating INTEGER, comment TEXT);");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades only log, so the existing table is kept as it is.
		GLog.i("userreviewsdb", "Upgrading database from version " + oldVersion
				+ " to " + newVersion);
	}
	
}
