package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;

import com.fenvelin.libs.managers.PreferencesManager;

/**
 * Starts the quick guide again: its steps (ShowCaser) show on the next screens that hold them.
 */
public class QuickGuideScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ShowCaser.QUICKGUIDE_RESET
		PreferencesManager.getInstance().putIntForPreference("quickGuideMode", 0);
		finish();
	}
}
