/*
 * Keeps user-reported trail incidents and a localized list of incident categories in a local
 * SQLite database, and syncs both with a remote incidents service. Every public method reaches the
 * database through initDB, which lazily opens one writable database held in static fields.
 * storeCategories replaces the Categories table from the service in the background, and
 * getCategories reads it back in the current language. addIncident queues a report locally, and
 * sendIncidents later uploads each queued report with its photos and removes only those that went
 * through.
 */
package com.fenvelin.libs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserIncidents {
	/**
	 * Shared by every static method; it stays null until initDB runs, and this class never resets
	 * it afterwards.
	 */
	private static UserIncidentsDBHelper dbhelper = null;
	private static SQLiteDatabase db = null;

	/**
	 * Creates the Issues queue and the Categories table the first time the database file is
	 * opened.
	 */
	public static class UserIncidentsDBHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "issues.db";

		public UserIncidentsDBHelper() {
			super(FenvelinApplication.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			GLog.i("userissuesdb", "Creating database");
			// This column order is what addIncident's positional INSERT and the index-based reads
			// in sendIncidents rely on.
			db.execSQL("CREATE TABLE Issues (issueid INTEGER PRIMARY KEY autoincrement, trailid INTEGER, category TEXT, name TEXT, email TEXT, description TEXT, photos TEXT, latitude DOUBLE, longitude DOUBLE);");
			// One text column per supported language, keyed by the tracker ID the service returns.
			db.execSQL("CREATE TABLE Categories (categoryid INTEGER PRIMARY KEY, fr TEXT, en TEXT, nl TEXT, de TEXT );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades only log, so a higher version would keep the existing tables unchanged.
			GLog.i("userissuesdb", "Upgrading database from version " + oldVersion
					+ " to " + newVersion);
		}
	}

	public static void initDB() {
		// The database is opened once, and later calls reuse the same handle.
		if(db == null) {
			dbhelper = new UserIncidentsDBHelper();
			db = dbhelper.getWritableDatabase();
		}
	}
	
	public static void storeCategories() {
		initDB();
		// Without a connection nothing is requested and the stored categories stay as they are.
		if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) return;
		
		AsyncTask<Object, Void, Object> at = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					String httpResponse = HttpUtils.getStringFromURL(SityAPI.getIncidentsBaseURL()+"/categories");
					if(httpResponse == null || httpResponse.equals("")) {
						throw new Exception("Error while retreiving information from redmine-reporter");						
					}
					// Expected shape is an object whose data.categories array holds entries with
					// tracker_id and a localization object with fr, en, nl and de strings; any
					// missing key throws into the catch below.
					JSONObject jsonObject = new JSONObject(httpResponse);
					JSONObject jsonData = (JSONObject) jsonObject.get("data");
					JSONArray arr = (JSONArray) jsonData.get("categories");
					// The whole reply is parsed into memory before the table is touched, so a
					// malformed reply throws before the DELETE and the previously stored
					// categories survive.
					ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>(arr.length());
					for(int i=0;i<arr.length();i++) {
						JSONObject o = (JSONObject) arr.get(i);
						int trackerID = (Integer) o.get("tracker_id");
						o.getString("origin_name"); // not used but returned ...
						JSONObject localizable = (JSONObject) o.get("localization");
						
						/* Get localization */
						HashMap<String, String> content = new HashMap<String, String>();						
						content.put("trackerID", ""+trackerID);
						content.put("fr", localizable.getString("fr"));
						content.put("en", localizable.getString("en"));
						content.put("nl", localizable.getString("nl"));
						content.put("de", localizable.getString("de"));
						categories.add(content);
					}
					
					/* Write messages in DB */
					db.execSQL("DELETE FROM Categories");
					for(int i=0; i < categories.size(); i++) {
						HashMap<String, String> content = categories.get(i);
						String trackerID = content.get("trackerID");
						String fr = content.get("fr");
						String en = content.get("en");
						String nl = content.get("nl");
						String de = content.get("de");
						// Single quotes are doubled so a name like l'eau becomes the SQL literal
						// 'l''eau'.
						db.execSQL("INSERT INTO Categories VALUES ("+trackerID+",'"+
											fr.replace("'", "''")+"','"+
											en.replace("'", "''")+"','"+
											nl.replace("'", "''")+"','"+
											de.replace("'", "''")+"');");
					}
				}catch(Exception e) {
					// Returning the exception hands it to onPostExecute, which runs on the UI
					// thread and logs it.
					return e;
				}

				
				// Any result that is not an Exception means success, and onPostExecute then does
				// nothing.
				return new Object();
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result instanceof Exception) {
					Log.e("UserIncidents", "An error has occured while getting the list of categories.", (Exception) result);
				}
			}
			
		};
		at.execute();
		
		
	}

	/**
	 * Returns a map from category ID to its name in the app's current language, read on the
	 * calling thread.
	 */
	public static HashMap<Integer, String> getCategories() {
		initDB();
		HashMap<Integer, String> categories;
		Cursor c = db.rawQuery("SELECT * FROM Categories", null);
		try {
			categories = new HashMap<Integer, String>(c.getCount()*2);
			while(c.moveToNext()) {
				int categoryID = c.getInt(0);
				String categoryName = c.getString(1);
				// The column is chosen by the current_language string resource: with "de" the
				// index is 4 and the German name replaces the default, while a value with no
				// matching column gives -1 and the fr value read from column 1 stays.
				int columnIndex  = c.getColumnIndex(FenvelinApplication.getApplication().getString(com.sity.R.string.current_language));
				if(columnIndex != -1) {
					categoryName = c.getString(columnIndex);
				}
				categories.put(categoryID, categoryName);
			}
			// An empty table, as before storeCategories has ever succeeded, yields one fallback
			// entry under key 99999 with the localized default category label, so callers never
			// get an empty map.
			if(categories.isEmpty()) {
				int categoryID = 99999;
				String categoryName = FenvelinApplication.getApplication().getString(com.sity.R.string.report_issue_default_category);
				categories.put(categoryID, categoryName); 
			}
		} finally {
			c.close();
		}
		
		return categories;
	}

	// Add new incident
	public static void addIncident(
			String issueType, 
			String issueName, 
			String issueDescr, 
			String email, 
			int trailID, 
			String[] images,
			Location location) {
		initDB();
		
		String issuePhotos = "";
		// Joins the file names with "|": {"a.jpg", "b.jpg"} becomes "a.jpg|b.jpg", and an empty
		// array leaves an empty string; sendIncidents splits on the same character.
		for(int i=0;i<images.length;i++) {
			if(!issuePhotos.equals("")) {
				issuePhotos += "|";
			}
			issuePhotos += images[i];
		}
		
		// NULL in the first position lets SQLite assign the autoincrement issueid, and the
		// remaining values follow the Issues column order.
		db.execSQL(
				"INSERT INTO Issues VALUES (NULL,"+trailID+",'"+
				issueType.replace("'", "''")+"','"+
				issueName.replace("'", "''")+"','"+
				email.replace("'", "''")+"','"+
				issueDescr.replace("'", "''")+"','"+
				issuePhotos.replace("'", "''")+"',"+
				location.getLatitude()+","+location.getLongitude()+");");
	}

	public static void sendIncidents() {
		// When offline, the queued incidents stay in the database for a later call.
		if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) return;
		
		AsyncTask<Object, Void, Object> at = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					UserIncidents.initDB();
					
					/* Fetch all incidents */
					android.database.Cursor cursor = UserIncidents.db.rawQuery("select * from Issues;", null);
					
					ArrayList<Integer> issuesToDelete = new ArrayList<Integer>(cursor.getCount());
					// Iterate over all incidents
					while(cursor.moveToNext()) {
						// Columns are read by position in the order of the Issues CREATE TABLE.
						int issueID = cursor.getInt(0);
						int trailID = cursor.getInt(1);
						String issueType = cursor.getString(2);
						String issueName = cursor.getString(3);
						String issueEmail = cursor.getString(4);
						String issueTrail = ""+trailID;
						String issueDescr = cursor.getString(5);
						String issuePhotos = cursor.getString(6);
						// split takes a regex, so the bar is escaped; an empty photos string gives
						// one empty element, which is skipped below.
						String[] images = issuePhotos.split("\\|");
						double latitude = cursor.getDouble(7);
						double longitude = cursor.getDouble(8);
		
						IncidentUploader iu = new IncidentUploader();
		
						Location l = new Location("");
						l.setLatitude(latitude);
						l.setLongitude(longitude);
		
						/* Upload images */
						try {
							for(int i=0;i<images.length;i++) {
								if(!images[i].equals("")) {
									// Photos are stored only by name and resolved under the
									// current storage path and the app's storage directory.
									File f = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+images[i]);
									// Images go up before the issue through the same uploader; any
									// failure jumps to the inner catch, so that incident is not
									// marked and stays queued while the loop moves on.
									iu.uploadImage(f);
								}
							}
		
							/* Send issue */
							iu.uploadIssue(issueType, issueName, issueEmail, issueTrail, issueDescr, l);
		
							/* Mark the sent issue for local deletion */
							issuesToDelete.add(issueID);

						} catch(Exception e) {
							Log.e("UserIncidents", "An error has occured while sending an incident.", e);
						}
					}

					cursor.close();

					// Deletions run only after the cursor is closed, and only for incidents whose
					// uploads finished without an exception.
					for(Integer i : issuesToDelete) {
						UserIncidents.db.execSQL("DELETE FROM Issues WHERE issueid = "+i+";");
					}
					issuesToDelete.clear();
				}catch(Exception e) {
					return e;
				}
				return new Object();
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result instanceof Exception) {
					Log.e("UserIncidents", "An error has occured while sending saved incidents.", (Exception) result);
				}
			}
			
		};
		at.execute();

		
	}

}
