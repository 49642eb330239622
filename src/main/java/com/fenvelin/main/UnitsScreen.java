/*
 * Lets the user flip one boolean unit setting, stored as "units" in the PrefFile shared
 * preferences. onCreate shows the stored value on the toggle through checkUnits, each click writes
 * the toggle's new state through setUnits, and back returns result 100.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.sity.R;

public class UnitsScreen extends Activity implements View.OnClickListener {
	
	ToggleButton toggleButton;
	TextView editText;
	SeekBar seekBar;
	
    @Override
    protected void onStart() {
    	super.onStart();

    	AnalyticsTracker.instance().setScreenName(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.units);
        
        toggleButton = (ToggleButton)findViewById(R.id.uni_toggle);
        toggleButton.setOnClickListener(this);
        
        checkUnits();
	}

	public void onClick(View v) {
		if(v.getId()==R.id.uni_toggle){
		    if (toggleButton.isChecked()) {
		        setUnits(true);
		    } else {
		        setUnits(false);
		    }
		}
	}
	
	public void checkUnits(){
	    SharedPreferences settings = getSharedPreferences("PrefFile", 0);
	    // A missing key reads as true, so the toggle starts checked on first run.
	    boolean mode = settings.getBoolean("units", true);
	    toggleButton.setChecked(mode);
	}
	
	private void setUnits(boolean mode){
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("units", mode);
	    // commit writes synchronously, so the value is stored before the click handler returns.
	    editor.commit(); 
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMapsScreen();
        }
        return super.onKeyDown(keyCode, event);
	}
	
	private void showMapsScreen()
	{
		setResult(100);
		finish();
	}
	
}
