/*
 * Shows the trail display preferences, loaded from one of two XML definitions depending on whether
 * this is the tour build, and stores them in the shared preferences file PrefFile. The back key
 * and the map menu item both finish with result 100, and the home item with 147. Help and sharing
 * open their own screens.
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

public class TrailsDisplayPrefsScreen extends PreferenceActivity {

    @Override
    protected void onStart() {
    	super.onStart();
    	AnalyticsTracker.instance().setScreenName(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		PreferenceManager prefMgr = getPreferenceManager();
	    // Binds the preference screen to PrefFile in mode 0 (private). UnitsScreen and WebScreen
	    // read that same file through getSharedPreferences, so values set here are visible to
	    // them.
	    prefMgr.setSharedPreferencesName("PrefFile");
	    prefMgr.setSharedPreferencesMode(0);
	    if(ApplicationSettingsManager.isSityTour()) addPreferencesFromResource(R.xml.trailsdisplaypreferences_sitytour);
		else addPreferencesFromResource(R.xml.trailsdisplaypreferences);
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	setResult(100);
            finish();
        }
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		if(ApplicationSettingsManager.isSityTour())	menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		boolean sharing_allowed=ApplicationSettingsManager.getBooleanForSetting("sharing_allowed",true);
		if(sharing_allowed)	menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only sharing and unlisted items reach the superclass; the others report the item as
		// handled.
		boolean ran_already=true;
		if(item.getTitle().equals(getString(R.string.map))){
			S.setCurrentMenu("Carte",false);
			setResult(100);
			finish();
		}
		else if(item.getTitle().equals(getString(R.string.home_menu))){
			setResult(147);
			finish();
		}else if(item.getTitle().equals(getString(R.string.help))){
			ApplicationHelpGuide.showHelp(this);
		}else{
			if(item.getTitle().equals(getString(R.string.advise_application))){
				ApplicationAdviser.adviseApplication(this);
			}
			ran_already=false;
		}
		return ran_already?true:super.onOptionsItemSelected(item);
	}
}
