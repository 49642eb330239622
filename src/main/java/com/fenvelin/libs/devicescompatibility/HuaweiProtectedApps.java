/*
 * Checks whether the phone comes from one manufacturer, and opens that manufacturer's system
 * settings screen for this app by naming its component explicitly. A device without that screen is
 * left alone.
 */
package com.fenvelin.libs.devicescompatibility;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.fenvelin.FenvelinApplication;

/**
 * Huawei devices stop background applications unless they are listed as protected apps.
 */
public class HuaweiProtectedApps {

	public static boolean isHuaweiDevice() {
		// The comparison ignores case, so "HUAWEI" and "Huawei" both match.
		return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Opens the system screen where the user can add this application to the protected apps.
	 */
	public static void huaweiProtectedApps() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
		// Starting an activity from a context that is not an activity requires this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Without the try block, a device that lacks that activity would make startActivity throw.
		try {
			FenvelinApplication.getApplication().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// not a device with that screen
		}
	}
}
