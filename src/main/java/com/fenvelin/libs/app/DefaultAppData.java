/*
 * Default FenvelinAppData returned by App.generateAppData. It opens its preference file once in
 * the constructor and returns that same object on every call.
 */
package com.fenvelin.libs.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Default app data backed by the private "FenvelinApplication" preference file.
 */
public class DefaultAppData implements FenvelinAppData {
	
	Context mApp;
	SharedPreferences mPrefs;
	
	private static final String PREF_FILE = "FenvelinApplication";

	public DefaultAppData(Context context)
	{
		mApp = context;
		// Mode 0 is MODE_PRIVATE, which limits the file to this app.
		mPrefs = mApp.getSharedPreferences(PREF_FILE, 0);
	}

	@Override
	public SharedPreferences getPreferences() {
		return mPrefs;
	}

}
