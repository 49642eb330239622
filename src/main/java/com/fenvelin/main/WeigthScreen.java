/*
 * Shows and stores one integer weight in the private "PrefFile" preferences under the key
 * "weigth". On creation the stored value, or 70 if none is stored, is put into the edit field. The
 * field is written back on key events it reports, on Back and before any menu choice is handled.
 * Back and the map item end the screen with result 100, and the home item ends it with 147.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.sity.R;

public class WeigthScreen extends Activity implements View.OnKeyListener
{
	/**
	 * Input field for the weight; it is assigned in onCreate before checkValue reads into it.
	 */
	EditText editText;

   @Override
   protected void onStart() {
      super.onStart();
      AnalyticsTracker.instance().setScreenName(this);
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		// The theme is set before setContentView so that the inflated views pick it up.
		int themeID = android.R.style.Theme_Black_NoTitleBar;
		setTheme(themeID);
       
       // requestWindowFeature has to come before setContentView, or Android throws.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       this.setContentView(R.layout.screen_weight);

       editText = (EditText)this.findViewById(R.id.weight_value);
       editText.setOnKeyListener(this);
       
       // Runs only after editText is assigned, because checkValue writes into it.
       checkValue();

	}
	
	/**
	 * Fires for both the down and up events of a key, before the field applies the key, so the
	 * text saved on a key's down event is the text before that key; the up event then saves the
	 * updated text. Returning false lets the field still handle the key.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		System.out.println(event.getDisplayLabel());
		if (view.getId() == R.id.weight_value) {
			setValue();
		}
		return false;
	}
	
	
	private void checkValue()
	{
		// Falls back to 70 when nothing is stored yet, so a first visit shows "70".
		int weigth = getSharedPreferences("PrefFile", MODE_PRIVATE).getInt("weigth", 70);
		editText.setText(""+weigth);
	}
	
	/**
	 * Empty text is skipped so the stored value stays. Text such as "7.5", or a number beyond the
	 * int range, makes Integer.valueOf throw; the exception is swallowed and nothing is saved.
	 * Text "72" stores 72.
	 */
	private void setValue()
	{
		try
		{
			 SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);
		       SharedPreferences.Editor editor = settings.edit();
		       if (editText.getText().toString().length() != 0)
		       {
		       	editor.putInt("weigth", Integer.valueOf(editText.getText().toString()));
		       	editor.commit();
		       }
		}
		catch (Exception e)
		{
			
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Back saves the field first, then returns result 100 before the key goes on to the
	     // default handling.
	     if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	 setValue();
	    	 this.setResult(100);
	    	 finish();

	     }
	     
	    return super.onKeyDown(keyCode, event);
	}
	
    public boolean onCreateOptionsMenu(Menu menu)
    {        
    		  	// The home entry appears only on a tour build. The share entry appears unless the
    		  	// "sharing_allowed" setting is false, and it defaults to true.
    		  	if (ApplicationSettingsManager.isSityTour())
	        	menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);

        menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
        menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true))
	menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);

return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean toRemove = true;
	// Saves before any branch, so the weight is kept even when the choice closes the screen.
	setValue();
	// Items are told apart by comparing their titles with the same string resources used in
	// onCreateOptionsMenu.
	if (item.getTitle().equals(this.getString(R.string.map))) 
	{
		S.setCurrentMenu("Carte", false);
		this.setResult(100);
		finish();
	} 
	else if (item.getTitle().equals(this.getString(R.string.home_menu))) 
	{
		this.setResult(147);
		finish();
	} 
	else if (item.getTitle().equals(this.getString(R.string.help))) {
		// Help keeps the screen open and returns true.
		ApplicationHelpGuide.showHelp(this);
	}
	else 
	{
		if (item.getTitle().equals(this.getString(R.string.advise_application))) {
			ApplicationAdviser.adviseApplication(this);
		}
		// The share item and any unmatched item fall through to the default handling, whose result
		// is returned.
		toRemove = super.onOptionsItemSelected(item);
	}
	
	return toRemove;

}
    
    
}
