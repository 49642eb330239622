/*
 * Shows an about page and hands a result code back to its caller when the page closes. The caller
 * may pass an int extra "from", default 100, and Back returns that value. The menu's map item
 * returns 100 and its home item returns 147. The help and share items act without closing the
 * page.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.sity.R;
import com.fenvelin.libs.util.CompileInfo;

public class AboutScreen extends Activity {
	/**
	 * Result code returned on Back. onCreate replaces it with the caller's "from" extra.
	 */
	private int from = 100;

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);

		setTheme(android.R.style.Theme_Light_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView aboutText = (TextView) findViewById(R.id.txtTitle);
		// The title is the about string, then the "app_name" setting and the full version name in
		// parentheses, for example "About (MyApp 2.1 build 40)".
		aboutText.setText(getString(R.string.about) + " (" + ApplicationSettingsManager.getStringForSetting("app_name") + " " + CompileInfo.getInstance().getCompleteVersionName() + ")");
		from=getIntent().getIntExtra("from", 100);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Returning the caller's own code lets the caller tell that the user simply went back
			// from here.
			setResult(from);
            finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The home item is added only in tour mode. The share item is added only while the
		// "sharing_allowed" setting, default true, allows it.
		if(ApplicationSettingsManager.isSityTour())
			menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed",true))
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = true;
		// Items are added without ids, so the choice is made by comparing each title with the
		// localized strings used to create it.
		if (item.getTitle().equals(getString(R.string.map))) {
			S.setCurrentMenu("Carte", false);
			// The map item returns 100, which is also the default result for Back.
			setResult(100);
            finish();		
        }
		else if (item.getTitle().equals(getString(R.string.home_menu))) {
			setResult(147);
            finish();
        }
		else if (item.getTitle().equals(getString(R.string.help))) {
			ApplicationHelpGuide.showHelp(this);
        }
		else {
			// The share item and any unmatched item fall through to the default handling, and its
			// return value is passed on.
			if (item.getTitle().equals(getString(R.string.advise_application))) {
				ApplicationAdviser.adviseApplication(this);
			}
			bReturn = super.onOptionsItemSelected(item);
		}
		return bReturn;
	}
}
