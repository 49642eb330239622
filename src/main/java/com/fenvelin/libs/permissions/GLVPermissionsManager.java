/*
 * Keeps a fixed list of runtime permissions. Each request recomputes the missing ones into a
 * shared static list and asks for all of them at once. A separate query finds which denied ones
 * call for an explanation.
 */
package com.fenvelin.libs.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the application needs: location, storage, phone state and camera.
 */
public class GLVPermissionsManager {
	/**
	 * onRequestPermissionsResult must match this code to recognise the answer.
	 */
	public static final int REQUEST_PERMISSIONS = 101;

	private static final String[] PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.CAMERA
	};

	/**
	 * Replaced by askForPermissionsIfNeeded; it is empty before the first call.
	 */
	private static ArrayList<String> permissionsToAsk = new ArrayList<String>();

	/**
	 * @return the permissions not granted yet, as computed by the last request.
	 */
	public static ArrayList<String> getPermissionsToAsk() {
		// Returns the list object itself, so later requests do not change a list already obtained.
		return permissionsToAsk;
	}

	/**
	 * @return the permissions not granted yet for which the user should be told why they are needed.
	 */
	public static ArrayList<String> getPermissionsNeedingExplaination(Activity activity) {
		ArrayList<String> result = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			// Android gives a rationale only after an earlier denial that did not include "don't
			// ask again".
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
					&& activity.shouldShowRequestPermissionRationale(permission)) {
				result.add(permission);
			}
		}
		return result;
	}

	/**
	 * Requests the permissions not granted yet; the answer comes to the activity's onRequestPermissionsResult.
	 * @return true if a request was made, false if every permission is already granted.
	 */
	public static boolean askForPermissionsIfNeeded(Activity activity) {
		// A fresh list is made, so the previous result handed out stays as it was.
		permissionsToAsk = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsToAsk.add(permission);
			}
		}
		if (permissionsToAsk.isEmpty()) {
			return false;
		}
		// checkSelfPermission and requestPermissions are Activity methods from API level 23.
		activity.requestPermissions(permissionsToAsk.toArray(new String[permissionsToAsk.size()]), REQUEST_PERMISSIONS);
		return true;
	}
}
