/*
 * Shows a debug settings screen built from the debug preference XML and stored in the private
 * "PrefFile" preferences. Two entries act on click: one throws to crash the app, the other
 * rebuilds the stored local tracks list on a worker thread. Leaving through the back key or the
 * map menu entry returns result 100 to the caller, and the home entry returns 147. Menu items
 * carry no ids, so a selection is matched on its title text.
 */
package com.fenvelin.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.TracksRecovery;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.ui.ClickDialogPreference;
import com.sity.R;

public class DebugScreen extends PreferenceActivity {
    @Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so the screen name is set again each time the
		// activity returns to the foreground.
		AnalyticsTracker.instance().setScreenName(this);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 ACRAUtils.reportOnCreate(this);
		 setTheme(android.R.style.Theme_Light_NoTitleBar);
		  
         // The manager must point at the named private file before the XML is inflated, so these
         // preferences read and write "PrefFile" rather than the default preferences.
         PreferenceManager prefMgr = getPreferenceManager();             
         prefMgr.setSharedPreferencesName("PrefFile");
         prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
                           
         addPreferencesFromResource(R.xml.debugpreferences);
         
         // The cast requires the XML to declare this key as a ClickDialogPreference; if the key is
         // absent, findPreference returns null and the next line throws.
         ClickDialogPreference debugCrashPref = (ClickDialogPreference) findPreference("debugCrashApp");
         debugCrashPref.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Thrown on the UI thread and not caught here, so it brings the application down.
				throw new RuntimeException("DEBUG Crash");
			}
		});

         ClickDialogPreference debugRebuildLocalTrailsPref = (ClickDialogPreference) findPreference("debugRebuildLocalTrailsList");
         debugRebuildLocalTrailsPref.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				MessagesManager.showToastMessage(DebugScreen.this, R.string.please_wait, false);
				// The rebuild runs off the UI thread so the screen stays responsive; the wait
				// toast shown just before is hidden once recoverLocalTracksList returns.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {								
						TracksRecovery.recoverLocalTracksList();
						MessagesManager.hideLastToastMessage();	
						
						// The confirmation dialog touches views, so it is posted back to the UI
						// thread instead of being shown from the worker.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MessagesManager.showSimpleMessage(DebugScreen.this, "La liste des randonnées stockées a été reconstruite.");
							}
						});
					}
				}, "thread_recover_local_tracks_list");
				t.start();
 			}
 		});
	}
	 
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets result 100 before finishing, so the caller gets the same code as from the
			// map entry.
			this.setResult(100);
			finish();
        }
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // The home entry exists only when isSityTour() is true, so onOptionsItemSelected can only
		 // receive it in that configuration.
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
			
			// Items are compared by title against the same string resources used in
			// onCreateOptionsMenu, so a title change there must be matched here.
			if (item.getTitle().equals(getString(R.string.map))) {
				S.setCurrentMenu("Carte", false);
				this.setResult(100);
				finish();
				ret = true;
			} else if (item.getTitle().equals(getString(R.string.home_menu))) {
				// Home returns 147, unlike the 100 returned by map and back, so the caller can
				// tell the two exits apart.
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
