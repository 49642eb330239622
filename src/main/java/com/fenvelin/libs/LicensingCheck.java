/*
 * Decides whether a license check should run now, from the current connectivity and a call counter
 * kept in the app preferences.
 */
package com.fenvelin.libs;

import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;

public class LicensingCheck {

	public static boolean isLicensingCheckNeeded() {

		// Case 1: There are data connection enabled 
		// Case 1.1: There are wifi enabled, do the check
		// Case 1.2: There are no wifi enabled, do the licensing check once every 7 calls
		// Case 2: There are no data connection enabled, don't perform the check


		boolean needslicensecheck = true;

		if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
			if (!FenvelinConnectivityManager.getInstance().isWifiEnabled()) {
				SharedPreferences settings = FenvelinApplication.getPreferences();
				int checkcount = settings.getInt("checkcount", 9);

				// Off Wi-Fi the counter defaults to 9, so the first call checks and resets it to
				// 0. The next six calls raise it from 0 to 6 and skip. The seventh finds 6 > 5 and
				// checks again.
				if (checkcount > 5) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("checkcount", 0);

					// Commit the edits
					editor.commit();
				}
				else {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("checkcount", checkcount+1);

					// Commit the edits
					editor.commit();
					needslicensecheck = false;
				}
			}
		}
		else {
			needslicensecheck = false;
		}

		return needslicensecheck;
	}
}
