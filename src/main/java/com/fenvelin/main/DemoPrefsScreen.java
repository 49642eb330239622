/*
 * Shows a demo settings screen from the demo preference XML, kept in the private "PrefFile" shared
 * preferences. It offers the same exits as the debug screen: back or the map entry returns result
 * 100, the home entry (present only in the tour configuration) returns 147, help opens the guide,
 * and share appears when sharing is allowed.
 */
package com.fenvelin.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.sity.R;

public class DemoPrefsScreen extends PreferenceActivity {
    @Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 ACRAUtils.reportOnCreate(this);
		 setTheme(android.R.style.Theme_Light_NoTitleBar);
		  
         // Setting the file name and mode before addPreferencesFromResource makes the inflated
         // preferences bind to "PrefFile" instead of the default file.
         PreferenceManager prefMgr = getPreferenceManager();             
         prefMgr.setSharedPreferencesName("PrefFile");
         prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
                           
         addPreferencesFromResource(R.xml.demopreferences);
	}
	 
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Result 100 is set before finish() so it reaches the calling activity when this one
			// closes.
			this.setResult(100);
			finish();
        }
		
		return super.onKeyDown(keyCode, event);
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 if (ApplicationSettingsManager.isSityTour()) {
			 menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		 }
		 menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		 menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		 if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true)) {
		 	menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		 }
		 return true;
	}
	
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = false;
			
			// Menu items have no ids; the title string is the only key, so these checks must use
			// the same resources that onCreateOptionsMenu adds.
			if (item.getTitle().equals(getString(R.string.map))) {
				S.setCurrentMenu("Carte", false);
				this.setResult(100);
				finish();
				ret = true;
			} else if (item.getTitle().equals(getString(R.string.home_menu))) {
				// Only reachable when isSityTour() added the home entry; 147 lets the caller tell
				// it apart from the 100 of back and map.
				this.setResult(147);
				finish();
				ret = true;
			} else if (item.getTitle().equals(getString(R.string.help))) {
				ApplicationHelpGuide.showHelp(this);
				ret = true;
			} else if (item.getTitle().equals(getString(R.string.advise_application))) {
				ApplicationAdviser.adviseApplication(this);
			}
			
			if (!ret) {
				ret = super.onOptionsItemSelected(item);
			}
			return ret ;
		}
}
