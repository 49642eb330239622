/*
 * Sets the quick-guide mode preference to reset and closes at once, showing nothing; the guide
 * steps then appear on later screens.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;

import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.showcase.ShowCaser;

/**
 * Starts the quick guide again: its steps (ShowCaser) show on the next screens that hold them.
 */
public class QuickGuideScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesManager.getInstance().putIntForPreference("quickGuideMode", ShowCaser.QUICKGUIDE_RESET);
		finish();
	}
}
