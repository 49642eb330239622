/*
 * Queues trail ratings with comments in a local database and posts them to a voting web page.
 * addReview stores a row, and sendReviews logs in once per call with a session, posts each queued
 * review and deletes the ones the server confirmed. closeDB releases the static handle so a later
 * initDB reopens it.
 */
package com.fenvelin.libs;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.util.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UserReviews {

	/**
	 * Used by addReview in place of a trail ID of -1; its own value of -1 means none was set.
	 */
	public static int trail_for_rating=-1;

	private static UserReviewsDBHelper dbhelper = null;
	private static SQLiteDatabase db = null;

	public static void initDB() {
		if(db == null) {
			dbhelper = new UserReviewsDBHelper();
			db = dbhelper.getWritableDatabase();
		}
	}

	public static void sendReviews() {
		if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) return;

		// All network work here runs on the caller's thread; no background task is started.
		initDB();
		try {
			boolean loggedin = false;

			/* Fetch all reviews */
			Cursor cursor = db.rawQuery("select * from Reviews;", null);

			/* Iterate over all reviews */
			ArrayList<Integer> reviewstodelete = new ArrayList<Integer>();

			while(cursor.moveToNext()){
				int reviewid = cursor.getInt(0);
				int trailid = cursor.getInt(1);
				int rating = cursor.getInt(2);
				String comment = cursor.getString(3);

				// Login is tried only once a first row exists, so an empty queue makes no request.
				if(!loggedin) {
					String username = "guest";
					String password = "GUEST_PASSWORD_PLACEHOLDER";
					// The guest account is replaced by the stored credentials when the purchase
					// setting is on or the app is not tour-specific.
					if(ApplicationSettingsManager.getBooleanForSetting("is_purchase_needed") 
							|| !ApplicationSettingsManager.isSityTourSpecific()) {
						SharedPreferences settings = FenvelinApplication.getPreferences();
						username = settings.getString("username", "");
						password = settings.getString("password", "");
					}
					String url = "https://www.hiking-portal.example/tours/vote.html?login="+URLEncoder.encode(String.valueOf(username), "UTF-8")+"&password="+URLEncoder.encode(String.valueOf(password), "UTF-8");

					String resp = HttpUtils.getStringFromURLWithSession(url);

					// Login success is judged only by a marker in the returned page.
					if(resp.contains("<option value=\"1\">")) {
						loggedin = true;
					}
				}

				// A failed login closes the cursor and returns before any deletion, leaving every
				// review queued.
				if(!loggedin) {
					cursor.close();
					return;
				}

				String url = "https://www.hiking-portal.example/tours/vote.html";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("idrando", ""+trailid);
				params.put("vote", "true");
				params.put("rate", ""+rating);
				params.put("commentaire", comment);

				String resp = HttpUtils.getStringFromURLPOSTWithSession(url, params);
				// A null reply stops the loop, but the reviews already confirmed are still deleted
				// below.
				if(resp == null) {
					break;
				}

				// Only a reply containing the thanks text counts as accepted; other reviews stay
				// for the next call.
				if(resp.contains("Merci !")) {
					//Delete review from local database
					reviewstodelete.add(reviewid);
				}
			}
			cursor.close();

			for(Integer i:reviewstodelete) {
				db.execSQL("DELETE FROM Reviews WHERE reviewid="+i+";");
			}
		} catch(Exception e) {
			/* Ignore */
		}
	}

	public static void addReview(int trailid, int rating, String comment) {
		if (trailid == -1) {
			trailid = UserReviews.trail_for_rating;
		}
		initDB();
		db.execSQL("INSERT INTO Reviews VALUES (NULL,"+trailid+","+rating+",'"+comment.replace("'", "''")+"');");
	}

	public static synchronized void closeDB() {
		try {
			dbhelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both fields are cleared so the next initDB builds a new helper and database.
		dbhelper=null;
		db=null;
	}

	/*
	 * Preference flag telling whether the active trail was already reviewed
	 */
	public static void setActiveTrailAlreadyReviewed(boolean value) {
		SharedPreferences settings = FenvelinApplication.getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("active_trail_reviewed", value);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static boolean hasActiveTrailAlreadyBeenReviewed() {
		SharedPreferences settings = FenvelinApplication.getPreferences();
		// Returns false when the flag was never set.
		return settings.getBoolean("active_trail_reviewed", false);
	}
}
