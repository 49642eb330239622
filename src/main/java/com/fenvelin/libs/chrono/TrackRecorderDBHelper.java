package com.fenvelin.libs.chrono;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;

/**
 * Classe pour s'occuper de la db de la sauvegarde temporaire
 * des traces d'enregistrement.
 * 
 */
public class TrackRecorderDBHelper extends SQLiteOpenHelper {

	/**
	 * Scratch database holding an in-progress recording.
	 */
	private final static String DATABASE_NAME = "trackrecorder.db";
	/**
	 * Raising this version calls onUpgrade, which only logs and changes no tables.
	 */
	private final static int DATABASE_VERSION = 1;

	public TrackRecorderDBHelper() {
		super(App.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Cré la db si elle n'existe pas et créer les différentes table si
	 * nécessaire
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		GLog.i("trackrecorderdb", "Creating database");
		db.execSQL("CREATE TABLE Points (x NUMERIC, y NUMERIC, z NUMERIC, time TEXT, accuracy NUMERIC);");
		// "desc" is an SQL keyword, but SQLite accepts it here as a column name.
		db.execSQL("CREATE TABLE Poi (id NUMERIC,x NUMERIC, y NUMERIC, name TEXT, desc TEXT, photo TEXT, type Text);");
		db.execSQL("CREATE TABLE GPSTrace (x NUMERIC, y NUMERIC, z NUMERIC, accuracy NUMERIC, time TEXT);");
	}

	/**
	 * Fait des upgrades pour des anciennes version de DB
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		GLog.i("trackrecorderdb", "Upgrading database from version "
				+ oldVersion + " to " + newVersion);
	}
}
