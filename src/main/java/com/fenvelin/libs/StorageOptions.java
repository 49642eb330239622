/*
 * Keeps the candidate storage roots in two public static arrays filled by determineStorageOptions,
 * and the chosen root in private preferences. labels and paths are parallel and stay empty until
 * determineStorageOptions runs. getCurrentStoragePath is the root that other code joins with the
 * data folder name. It stores the primary storage path the first time, so later reads agree.
 */
package com.fenvelin.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fenvelin.libs.app.App;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage devices the application data can live on, and the one chosen, kept in the
 * "storagepath" preference.
 */
public class StorageOptions {

	/** Labels of the devices found by determineStorageOptions, in the order of paths. */
	public static String[] labels = new String[0];
	/**
	 * Same length and order as labels.
	 */
	public static String[] paths = new String[0];

	private static SharedPreferences getPreferences() {
		return App.getApplication().getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
	}

	/**
	 * Lists the primary shared storage, then every removable volume the application can write to.
	 */
	public static void determineStorageOptions() {
		ArrayList<String> foundLabels = new ArrayList<String>();
		ArrayList<String> foundPaths = new ArrayList<String>();
		foundLabels.add("Internal storage");
		foundPaths.add(Environment.getExternalStorageDirectory().getPath());
		// getExternalFilesDirs lists the primary volume first, and that volume is already added
		// above, hence the loop from 1. Null entries are volumes that aren't currently available.
		File[] dirs = App.getApplication().getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null) {
				// The number is the index in getExternalFilesDirs, so a skipped null leaves a gap:
				// "SD card 2" can appear without "SD card 1".
				foundLabels.add("SD card " + i);
				foundPaths.add(dirs[i].getPath());
			}
		}
		labels = foundLabels.toArray(new String[0]);
		paths = foundPaths.toArray(new String[0]);
	}

	/**
	 * Returns the labels followed by one last entry that stands for choosing a custom folder.
	 */
	public static String[] prepareLabels(String[] labels) {
		// Example: {"Internal storage", "SD card 1"} becomes three entries, the last one the
		// custom-folder entry.
		String[] result = new String[labels.length + 1];
		System.arraycopy(labels, 0, result, 0, labels.length);
		result[labels.length] = "Other folder...";
		return result;
	}

	/**
	 * The chosen storage path; the primary shared storage is chosen and stored when none is yet.
	 */
	public static String getCurrentStoragePath() {
		String path = getPreferences().getString("storagepath", "");
		// A missing key and a stored empty value both count as unset.
		if (path.equals("")) {
			path = Environment.getExternalStorageDirectory().getPath();
			setCurrentStoragePath(path);
		}
		return path;
	}

	public static void setCurrentStoragePath(String path) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("storagepath", path);
		// commit writes synchronously, so a read right after sees the new path.
		editor.commit();
	}
}
