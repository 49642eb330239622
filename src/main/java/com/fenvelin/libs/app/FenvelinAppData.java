/*
 * Supplies the SharedPreferences object that App.getPreferences returns to the rest of the app.
 */
package com.fenvelin.libs.app;

import android.content.SharedPreferences;

public interface FenvelinAppData {
	
	public SharedPreferences getPreferences();
}
