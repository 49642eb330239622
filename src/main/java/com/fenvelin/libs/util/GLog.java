/*
 * Wraps android.util.Log behind one static switch, off by default. logAllPreferences dumps two
 * preference sets under their own tags while leaving out one key.
 */
package com.fenvelin.libs.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.fenvelin.libs.app.App;

import java.util.Map;

/**
 * Application log: messages reach the Android log only once setDebuggable(true) has been called.
 */
public class GLog {

	/**
	 * Shared by the whole process.
	 */
	private static boolean debuggable = false;

	public static void setDebuggable(boolean value) {
		debuggable = value;
	}

	public static void v(String tag, String msg) {
		if (debuggable) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (debuggable) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (debuggable) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (debuggable) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (debuggable) Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (debuggable) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (debuggable) Log.e(tag, msg, tr);
	}

	/**
	 * Writes the application's own and global preferences to the log, except "password".
	 */
	public static void logAllPreferences() {
		if (!debuggable) return;
		logPreferences("AppPreferences", App.getPreferences());
		logPreferences("GlobalPreferences", App.getFenvelinPreferences());
	}

	private static void logPreferences(String tag, SharedPreferences prefs) {
		// A missing preference set is skipped.
		if (prefs == null) return;
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// Only this exact key is left out.
			if (!entry.getKey().equals("password")) {
				// Log is called directly because debuggable was already checked in
				// logAllPreferences.
				Log.i(tag, entry.getKey() + ": " + entry.getValue());
			}
		}
	}
}
