/*
 * Moves the user from screen to screen by chaining activity results. open() maps a code to an
 * activity class, records in fromOf which code asked for it, and starts it with the code as
 * request code. onActivityResult turns the returned result code into the next open() call, while
 * cancellations and the account screen are routed back through fromOf. On launch and on each new
 * intent, readIntent first copies notification and file-viewer data into shared preferences, where
 * the opened screens read it. A new intent with something to show replaces the open screen by the
 * map.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.SparseIntArray;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.chrono.AbstractTrackRecorder;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.service.ServiceRunner;

import java.io.File;

/**
 * Launcher activity. It starts each screen for a result, with the code that selected it as the
 * request code, and opens the next screen from the result code that the screen sets
 * (the codes are named in {@link S}). RESULT_OK leaves the application.
 */
public class Dispatcher extends Activity {
	private static final String TAG = "Dispatcher";

	/** The `from` code each screen was opened with, by the code it was opened for. */
	private final SparseIntArray fromOf = new SparseIntArray();
	/** A notification asked for the map while screens were open: the result of the closed one is dropped. */
	private boolean restarting = false;
	/**
	 * Request code of the screen opened last; onNewIntent closes that screen through it. It starts
	 * at S.SPLASH, the first screen onCreate opens.
	 */
	private int lastRequest = S.SPLASH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the splash opens, so the committed preferences are already there when it and
		// later screens read them.
		readIntent(getIntent());
		// With saved state no new splash is opened, so a recreation does not start a second chain
		// of screens.
		if (savedInstanceState == null) {
			open(S.SPLASH, S.SPLASH, null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Nothing is replaced until the ready_to_start preference is set; the data read stays
		// stored for the screens either way.
		if (readIntent(intent) && FenvelinApplication.getPreferences().getBoolean("ready_to_start", false)) {
			// The map reads the action in its onCreate: close the open screens and show a new one.
			restarting = true;
			// The broadcast is limited to this package.
			sendBroadcast(new Intent("com.fenvelin.KILL_BROADCAST").setPackage(getPackageName()));
			// Ends the screen started with lastRequest; its cancelled result is swallowed through
			// the restarting flag.
			finishActivity(lastRequest);
			// The map records the closed screen's code as its caller, so a cancel from the map
			// goes back there.
			open(S.MAP, lastRequest, null);
		}
	}

	/**
	 * Turns what a notification or a file viewer hands over into the preferences the screens read.
	 * @return true if there is something to show.
	 */
	private boolean readIntent(Intent intent) {
		// A null intent stores nothing and shows nothing.
		if (intent == null) return false;
		SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
		boolean action = false;
		// Extras are renamed on the way: notif_action becomes preference notif-action and poi_id
		// becomes poi-id.
		if (intent.hasExtra("notif_action")) {
			ed.putString("notif-action", intent.getStringExtra("notif_action"));
			action = true;
		}
		// A POI id alone leaves action false, so it does not bring up the map.
		if (intent.hasExtra("poi_id")) {
			ed.putInt("poi-id", intent.getIntExtra("poi_id", -1));
		}
		Uri uri = intent.getData();
		// Only ACTION_VIEW of a path ending in .gpx counts, compared case-insensitively, so
		// /x/Trail.GPX is kept too.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && uri.getPath() != null
				&& uri.getPath().toLowerCase().endsWith(".gpx")) {
			ed.putString("file_to_open", uri.getPath());
			action = true;
		}
		// commit() writes synchronously, so the screen started right after sees the values.
		ed.commit();
		return action;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GLog.i(TAG, "result " + resultCode + " from " + requestCode);
		// RESULT_OK from any screen ends the application.
		if (resultCode == RESULT_OK) {
			exit(this);
			return;
		}
		// The first cancelled result after onNewIntent belongs to the screen it closed; the map is
		// already open in its place.
		if (resultCode == RESULT_CANCELED && restarting) {
			restarting = false;
			return;
		}
		if (resultCode == RESULT_CANCELED || requestCode == S.LOG) {
			// Closed without a code, or back from the account screen: the screen it came from comes
			// again, the splash too once logged in, so that its checks run again. Without a log-in,
			// back to where the user was before the screen that asked; from the splash, the end.
			int to = fromOf.get(requestCode, S.MENUSCREEN);
			// Example: the menu opened MAP and MAP opened LOG, so fromOf holds MAP→MENUSCREEN and
			// LOG→MAP. A login reopens MAP from MENUSCREEN. Any other LOG result walks one step
			// further back and opens MENUSCREEN. A plain cancel from MAP also opens MENUSCREEN.
			if (requestCode != S.LOG || resultCode != OfferSityAccountChecker.RESULT_ACTIVITY_LOGIN) {
				if (requestCode == S.LOG) {
					if (to == S.SPLASH) {
						exit(this);
						return;
					}
					to = fromOf.get(to, S.MENUSCREEN);
				}
				// The menu replaces the splash here. This also covers a cancelled splash, which is
				// recorded as opened from itself.
				if (to == S.SPLASH) to = S.MENUSCREEN;
			}
			// The reopened screen keeps the caller it had the first time, or the menu if none is
			// recorded.
			open(to, fromOf.get(to, S.MENUSCREEN), null);
			return;
		}
		// Any other result code names the next screen, and the screen that set it becomes its
		// caller.
		open(resultCode, requestCode, data);
	}

	/**
	 * Opens the screen that the code names.
	 * @param code the result that selected the screen, also its request code
	 * @param from the code of the screen that asked for it
	 * @param data the result data of that screen, if any
	 */
	private void open(int code, int from, Intent data) {
		Intent intent = new Intent();
		String screen = null;
		// A trail: S.TRACKSPEC plus its id, which is negative for the trails stored on the phone.
		if (code > S.TRACKSPEC / 2) {
			// This test holds only while the id is above minus half of S.TRACKSPEC; list codes
			// must stay at or below that half.
			screen = "com.fenvelin.main.TrackScreen";
			intent.putExtra("track", code);
			intent.putExtra("from", from);
			copyListState(data, intent);
		} else if (code == S.TRAKSLISTTYPELEFT) {
			screen = "com.fenvelin.main.TrackTypeListScreen_left";
		} else if (code == S.TRAKSLISTTYPERIGHT) {
			screen = "com.fenvelin.main.TrackTypeListScreen_right";
		} else if (code == S.TRAKSLISTTYPEMID) {
			screen = "com.fenvelin.main.TrackTypeListScreen_mid";
		} else if (code >= S.TRAKTYPELOWLEFT && code <= S.TRAKTYPEHIGHLEFT) {
			screen = "com.fenvelin.main.TrackListScreen_left";
		} else if (code >= S.TRAKTYPELOWRIGHT && code <= S.TRAKTYPEHIGHRIGHT) {
			screen = "com.fenvelin.main.TrackListScreen_right";
			// Only the right-hand list gets trail_download_done, taken from the result data and
			// false when absent.
			if (data != null) intent.putExtra("trail_download_done", data.getBooleanExtra("trail_download_done", false));
		} else if (code >= S.TRAKTYPELOWMID && code <= S.TRAKTYPEHIGHMID) {
			screen = "com.fenvelin.main.TrackListScreen_mid";
		}
		// Every list screen except codes that are multiples of 200 gets its code as row, the list
		// offset and order, and the filter preference unless the filter starts with API|.
		if (screen != null && code <= S.TRACKSPEC / 2 && code % 200 != 0) {
			intent.putExtra("row", code);
			copyListState(data, intent);
			String filter = FenvelinApplication.getPreferences().getString("filter", "");
			if (!filter.startsWith("API|")) intent.putExtra("filterString", filter);
		}
		if (screen == null) {
			switch (code) {
			case S.SPLASH: screen = "com.fenvelin.main.SplashScreen"; break;
			case S.MAP: screen = "com.fenvelin.main.MapScreen"; break;
			case S.MENUSCREEN: screen = "com.fenvelin.main.WelcomeScreen"; break;
			case S.LOG: screen = "com.fenvelin.main.OfferSityAccountScreen"; break;
			case S.ABOUT: screen = "com.fenvelin.main.AboutScreen"; intent.putExtra("from", from); break;
			case S.UNITS: screen = "com.fenvelin.main.UnitsScreen"; break;
			case S.WEIGHT: screen = "com.fenvelin.main.WeigthScreen"; break;
			case S.WEB: screen = "com.fenvelin.main.WebScreen"; break;
			case S.BUY: screen = "com.fenvelin.main.ChooseDownloadAreaScreen"; break;
			case S.CACHE: screen = "com.fenvelin.main.CacheScreen"; break;
			case S.AREADL: screen = "com.fenvelin.main.AreaDownloadScreen"; break;
			case S.POISCREEN: screen = "com.fenvelin.main.EditPOIScreen";
				if (data != null) intent.putExtras(data); break;
			case S.QRCODE: screen = "qrcode.SimpleCaptureActivity"; intent.putExtra("from", from); break;
			case S.AUGMENTEDREALITY: screen = "org.garsario.app.MIXARESampleActivity"; break;
			case S.TRAILSDISPLAYPREFSSCREEN: screen = "com.fenvelin.main.TrailsDisplayPrefsScreen"; break;
			case S.DEMOPREFSSCREEN: screen = "com.fenvelin.main.DemoPrefsScreen"; break;
			case S.DEBUGSCREEN: screen = "com.fenvelin.main.DebugScreen"; break;
			case S.TRAILSCATALOG: screen = "com.fenvelin.main.TrailsCatalogWebScreen"; intent.putExtra("from", from); break;
			case S.ANALYZEQR:
				// The requested action is removed before it is used, so it runs only once, even
				// when parsing fails.
				String action = FenvelinApplication.getPreferences().getString("qrcode_requested_action", "");
				FenvelinApplication.getPreferences().edit().remove("qrcode_requested_action").commit();
				// Example: t_42 opens the trail screen with code S.TRACKSPEC+42, and t_-7 opens it
				// with S.TRACKSPEC-7; t_abc is logged and falls through.
				if (action.startsWith("t_")) {
					try {
						open(S.TRACKSPEC + Integer.parseInt(action.substring(2)), S.QRCODE, null);
						return;
					} catch (NumberFormatException e) {
						GLog.w(TAG, "invalid QR action " + action);
					}
				}
				// Anything else returns to the screen that opened the QR scanner, or to the menu.
				open(fromOf.get(S.QRCODE, S.MENUSCREEN), S.QRCODE, null);
				return;
			default:
				// No screen for this code: back to the screen it came from.
				GLog.w(TAG, "no screen for code " + code);
				// The unknown code is not recorded; from is reopened with its own caller.
				open(from, fromOf.get(from, S.MENUSCREEN), null);
				return;
			}
		}
		// Reached only when a screen was found, so ANALYZEQR and unknown codes never enter fromOf
		// or lastRequest.
		fromOf.put(code, from);
		lastRequest = code;
		intent.setClassName(this, screen);
		// The code doubles as request code, so onActivityResult learns which screen returned.
		startActivityForResult(intent, code);
	}

	private static void copyListState(Intent data, Intent intent) {
		if (data != null) {
			// Nothing is added when data is null; otherwise missing values default to offset 0 and
			// order 5.
			intent.putExtra("listViewOffset", data.getIntExtra("listViewOffset", 0));
			intent.putExtra("order", data.getIntExtra("order", 5));
		}
	}

	private static void exit(Activity activity) {
		((FenvelinApplication) FenvelinApplication.getApplication()).setAsNormalExit();
		activity.finish();
	}

	/**
	 * Removes the files that screens leave behind for one use (the shared trail preview).
	 */
	public static void deleteTemporaryFiles() {
		try {
			// A false result from delete(), such as for a missing file, is ignored; only
			// exceptions are logged.
			new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName()
					+ File.separator + "preview.jpg").delete();
		} catch (Exception e) {
			GLog.w(TAG, "unable to delete temporary files");
		}
	}

	/**
	 * Ends the application from a screen that can no longer return to the map.
	 */
	public static void killAppProcess(Activity activity) {
		((FenvelinApplication) FenvelinApplication.getApplication()).setAsNormalExit();
		// The background service is stopped only when no track is being recorded.
		if (AbstractTrackRecorder.getInstance().getCurrentStatus() == AbstractTrackRecorder.STATE_NOT_RECORDING) {
			ServiceRunner.stopService();
		}
		// finishAffinity closes this task's activities before the process is killed.
		activity.finishAffinity();
		Process.killProcess(Process.myPid());
	}
}
