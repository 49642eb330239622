/*
 * Shows free storage space and the downloaded map tile count, and lets the user clear the tile
 * cache and the DTM files after a confirmation dialog. The clearing runs on a background thread,
 * whose CacheEventListener callbacks post messages to a Handler so that the progress dialog is
 * updated on the UI thread. The static ref and clearing fields outlive any one instance, so an
 * activity recreated during a clear reopens the dialog and receives the remaining messages. CPU
 * sleep is turned off when the user confirms and turned back on when the cleared message is
 * handled.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelin.debug.Debug;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.CacheManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.util.PowerUtils;
import com.sity.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CacheScreen extends Activity implements View.OnClickListener, CacheManager.CacheEventListener
{
	/**
	 * Latest created instance; the worker registers it as listener and older handlers forward
	 * their messages to it.
	 */
	public static CacheScreen ref;

	private Context mContext;
	private ProgressDialog progressDialog;
	private final int CACHE_CLEARING = 1;
	private final int CACHE_CLEARED = 2;
	/**
	 * Last progress value, written on the worker thread before a CACHE_CLEARING message is sent
	 * and read when the handler processes it.
	 */
	private int percentage;
	private String secretcode = "";
	/**
	 * Static so a recreated activity can see that a clear is still running; set in clearCache and
	 * reset on CACHE_CLEARED.
	 */
	private static boolean clearing;

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ACRAUtils.reportOnCreate(this);

		mContext = this;
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cache);
		
		updateInfos();
		
		Button button = (Button) findViewById(R.id.cache_clear_button);
		button.setOnClickListener(this);
		
		// Must be set before showClearingDialog, which reads its strings through ref.
		ref = this;
		
		// A clear started by an earlier instance is still running, so show a dialog here for the
		// forwarded progress messages to update.
		if (clearing)
		{
			showClearingDialog();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the dialog window from outliving the activity.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.cache_clear_button:
				new AlertDialog.Builder(this).setMessage(R.string.confirm_clear_cache)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//on desactive la mise en veille du cpu pendant l'effacement du cache
								PowerUtils.setCPUSleepEnabled(false);
								clearCache();
							}
						}).setNegativeButton(R.string.no, null).show();
				
				break;
		}
	}
	
	private void updateInfos()
	{
		TextView freespaceText = (TextView) findViewById(R.id.cache_freespace);
		// The value is treated as megabytes; above 1024 it is shown in gigabytes with one decimal,
		// e.g. 2560 gives 2560/1024 = "2.5" GB, while exactly 1024 stays "1024 MB".
		int megAvailable = (int)StorageManager.getFreeStorageSpace();
		String strSpace = getString(R.string.cacheFreeSpace);
		if(megAvailable > 1024)
		{
			NumberFormat nf = DecimalFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			double gbAvailable = ((double)megAvailable)/1024.0;
			String gbAvailableString = nf.format(gbAvailable);
			strSpace = strSpace + " " + gbAvailableString + " " + getString(R.string.word_gigabyte);
		}else
		{
			strSpace = strSpace + " " + megAvailable + " " + getString(R.string.word_megabyte);
		}
		freespaceText.setText(strSpace);
		//rouge si moins de 50 MB
		if(megAvailable < 50)
		{
			freespaceText.setTextColor(Color.RED);
		}
		
		TextView maptilescountText = (TextView) findViewById(R.id.cache_maptilescount);
		maptilescountText.setText(getString(R.string.downloaded_maptiles) + " : " + FilesDBManager.getDownloadedMaptilesCount());
		maptilescountText.setVisibility(View.VISIBLE);
		
		// Cache limit figures are shown only in debug builds, and only when the preference is not
		// off (it defaults to true).
		if(Debug.isDebug() && PreferencesManager.getInstance().getBooleanForPreference("showTileCacheInfo", true))
		{
			if(ApplicationSettingsManager.getBooleanForSetting("has_cache_limit"))
			{
				TextView maxmaptilescountText = (TextView) findViewById(R.id.cache_maxmaptilescount);
				maxmaptilescountText.setText(getString(R.string.cache_limit) + " : " + FilesDBManager.getMaximumMaptiles());
				maxmaptilescountText.setVisibility(View.VISIBLE);
				
				TextView remainingmaptilescountText = (TextView) findViewById(R.id.cache_remainingmaptilescount);
				remainingmaptilescountText.setText(getString(R.string.remaining_maptiles) + " : " + FilesDBManager.getRemainingMaptiles());
				remainingmaptilescountText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCacheRemoved()
	{
		// Called on the worker thread; the handler moves the UI work onto the thread that created
		// the activity.
		handler.sendEmptyMessage(CACHE_CLEARED);
	}

	@Override
	public void onCacheRemoving(int percentage)
	{
		this.percentage = percentage;
		handler.sendEmptyMessage(CACHE_CLEARING);
	}
	
	
	
	Runnable task = new Runnable()
	{
		public void run() 
		{
			CacheManager cm = new CacheManager();
			// Registers the instance current when the task starts; later instances are reached
			// through the handler forwarding.
			cm.addCacheEventListener(ref);
			
			cm.removeCache(true);

			//on supprime aussi les fichiers dtm
			DtmUtils.clearDtmFiles();
		}
	};
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// This instance was replaced (for example recreated), so copy the progress to the live
			// instance and resend the message to its handler, whose dialog is the one on screen.
			if (ref != CacheScreen.this)
			{
				ref.percentage = percentage;
				ref.handler.sendEmptyMessage(msg.what);
				return;
			}
			switch (msg.what)
			{
				case CACHE_CLEARING:
				// Unknown codes are also treated as progress updates.
				default:
					progressDialog.setMessage(" " + percentage + "% tiles cleared ");
					break;
				case CACHE_CLEARED:
					//on reactive la mise en veille du cpu
					PowerUtils.setCPUSleepEnabled(true);
					// Cleared so that instances created from now on do not reopen the dialog.
					clearing = false;
					
					progressDialog.dismiss();
					updateInfos();
					MessagesManager.showSimpleMessage(mContext, R.string.cache_cleared);
					break;
			}
		}
	};

	private void clearCache()
	{
		if (!isFinishing())
		{
			// The dialog is created before the thread starts, so the first progress message always
			// finds progressDialog set.
			showClearingDialog();
			clearing = true;
			new Thread(task).start();
		}
	}	

	private void showClearingDialog()
	{
		progressDialog = ProgressDialog.show(this, ref.getString(R.string.title_cache_clearing), ref.getString(R.string.message_cache_clearing));
		// Not cancelable: only the CACHE_CLEARED message dismisses it.
		progressDialog.setCancelable(false);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
        	// Finishes with result 100, and the key is still passed to the default handling.
        	showMapScreen();
        }
        
        return super.onKeyDown(keyCode, event);
	}

	/**
	 * Affiche l'ecran de la carte
	 */
	private void showMapScreen()
	{
		setResult(100);
		finish();
	}

	/**
	 * Creation du menu
	 * @param menu Menu
	 * @return boolean 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(ApplicationSettingsManager.isSityTour())
		{
			menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		}
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true))
		{
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		}
		return true;
	}

	/**
	 * Gestion du clic du menu
	 * @param item Element selectionne
	 * @return boolean 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		// Items were added without ids, so they are matched by their title text; result 100
		// returns to the map and 147 to home.
		if(item.getTitle().equals(getString(R.string.map)))
		{
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();
		}
		else if(item.getTitle().equals(getString(R.string.home_menu)))
		{
			setResult(147);
			finish();
		}
		else if(item.getTitle().equals(getString(R.string.help))) 
		{
			ApplicationHelpGuide.showHelp(this);
		}
		else
		{
			// The share item runs its action and then still goes through the default handling.
			if(item.getTitle().equals(getString(R.string.advise_application)))
			{
				ApplicationAdviser.adviseApplication(this);
			}
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
