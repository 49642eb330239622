package com.fenvelin.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvelin.adapters.TrackTypeListAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * User trail-list screen that returns its choice to the caller as an activity result code: 100
 * map, 105 not logged in, 147 home, 200 phone list, 400 radius list, 600 user list, 700 plus the
 * tapped row.
 */
public class TrackTypeListScreen_mid extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Context mContext = null;

	TrackTypeListAdapter trackTypeAdapter;
	Button btnPhone;
	Button btnAccount;
	Button btnFenvelin;

	private ImageButton btnPub = null;

	Timer timerPub = null;
	int pubCount = 0;

	// Message signature
	private static final int CHANGE_PUB = 1;
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pass context to ACRA
		ACRAUtils.reportOnCreate(this);
		mContext = this;
		
		// Theme and window feature are set before showTrackTypeScreen calls setContentView,
		// because requestWindowFeature fails once content has been set.
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// First stop image download for authors
		AuthorIconManager.getInstance().stopDownload();
		
		// The layout must be inflated here, before any findViewById below, or every lookup returns
		// null.
		showTrackTypeScreen();

		// Initialize the listeners
		// Phone sport
		btnPhone = (Button) findViewById(R.id.tracktypelist_mid_leftbtn);
		btnPhone.setOnClickListener(this);
		// Account sport
		btnAccount = (Button) findViewById(R.id.tracktypelist_mid_middlebtn);
		btnAccount.setOnClickListener(this);
		// Fenvelin sport
		btnFenvelin = (Button) findViewById(R.id.tracktypelist_mid_rightbtn);
		btnFenvelin.setOnClickListener(this);
		// Refresh button
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.tracktypelist_mid_Refresh);
		btnRefresh.setOnClickListener(this);

		SharedPreferences fprefs = this.getSharedPreferences("PrefFile", Activity.MODE_PRIVATE);
		// Without the "registered" flag the caller receives 105 and this screen closes; finish
		// does not return early, so the rest of onCreate still runs.
		if (!fprefs.getBoolean("registered", false)) {
			Toast.makeText(this, R.string.not_logged_in, Toast.LENGTH_LONG).show();
			this.setResult(105);
			finish();
		}

		btnPub = (ImageButton) findViewById(R.id.btnPub);
		btnPub.setOnClickListener(this);

		// We need to initialize the first image as this is an onCreate
		if (ApplicationSettingsManager.isSityTourSpecific()) {
			// The configured image name is resolved at runtime; getIdentifier returns 0 when no
			// drawable has that name.
			String advertisingImageName = ApplicationSettingsManager.getStringForSetting("advertising_image");
			int imageID = getResources().getIdentifier(advertisingImageName, "drawable", getPackageName());
			btnPub.setImageResource(imageID);
		} else {
			// pubCount is 0 here, so the first entry of S.pubImgID is shown until the timer first
			// fires.
			btnPub.setImageResource(S.pubImgID[pubCount]);
			// Launch timer for changing the pub button image
			this.launchTimerPub();
		}
	}

	// Handler to receive messages from callback
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_PUB: {
				try {
					// Advances the rotation and wraps to 0 past the last image, e.g. with 3 images
					// the index runs 0, 1, 2, 0.
					pubCount++;
					if (pubCount >= S.pubImgID.length)
						pubCount = 0;
					btnPub.setImageResource(S.pubImgID[pubCount]);
				} catch (Exception ex) {
				}
				break;
			}
			}
		}
	};

	// timer for changing the pub button image
	private void launchTimerPub() {
		// The null check keeps the timer from being scheduled twice if this is called again.
		if (timerPub == null) {
			timerPub = new Timer("timerpub");
			// First swap after 5 s, then every 5 s, posted through the handler because Timer runs
			// on its own thread.
			timerPub.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(CHANGE_PUB);
				}
			}, 5000, 5000);
		}
	}

	private void showTrackTypeScreen() {
		// Instantiate the activity layout
		setContentView(R.layout.tracktypelist_mid);

		ListView trackType_list = (ListView) findViewById(R.id.tracktypelist_mid_List);
		// 801 selects the mid variant of the adapter; the left screen passes 802.
		trackTypeAdapter = new TrackTypeListAdapter(this, 801); // mid
		trackType_list.setAdapter(trackTypeAdapter);
		// Set action for clicking a trailhead
		trackType_list.setOnItemClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Take actions for back button
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (S.lastscreenismenu) {
				// Only sets the result; finishing is left to super.onKeyDown, whose default back
				// handling ends the activity.
				this.setResult(147);
			} else {
				this.showMapScreen();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showMapScreen() {
		this.setResult(100);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		S.needsbacktotraillist = true;
		// Row position is offset by 700 here, not 300 as on the left screen, so the caller can
		// tell which screen the choice came from, e.g. row 2 gives 702.
		this.setResult(position + 700);
		finish();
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
		boolean handled = true;
		// Items are matched by title text, so each menu string must stay distinct from the others.
		if (item.getTitle().equals(getString(R.string.map))) {
			S.setCurrentMenu("Carte", false);
			this.setResult(100);
			finish();
		} else if (item.getTitle().equals(getString(R.string.home_menu))) {
			this.setResult(147);
			finish();
		} else if (item.getTitle().equals(getString(R.string.help))) {
			ApplicationHelpGuide.showHelp(this);
		} else {
			if (item.getTitle().equals(getString(R.string.advise_application))) {
				ApplicationAdviser.adviseApplication(this);
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// Behaviour depends on the source button which launches the event
		int viewId = v.getId();
		if (viewId == R.id.tracktypelist_mid_Refresh) {
			FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
			if (conn.isConnectionEnabled()) {
				// Refresh downloads again without clearing first (false) and on success returns
				// 600, so this screen reopens on the new data.
				this.refreshTrailsLists(600, false);
			} else {
				MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);
			}
		} else if (viewId == R.id.tracktypelist_mid_leftbtn) {
			this.setResult(200);
			this.finish();
		} else if (viewId == R.id.tracktypelist_mid_middlebtn) {
			// This button does nothing (it's only to show we are on user tracklist view)
		} else if (viewId == R.id.tracktypelist_mid_rightbtn) {
			FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
			if (conn.isConnectionEnabled()) {
				// The radius list is downloaded only when none is held yet; true empties the lists
				// before the download.
				if (TrailsManager.isRadiusListAvailable()) {
					this.setResult(400);
					this.finish();
				} else {
					// We don't have the trails list for this screen, so
					// download it, and return to proper screen if success
					refreshTrailsLists(400, true);
				}
			} else {
				MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);
			}
		} else if (viewId == R.id.btnPub) {
			String advertisingURL;
			if (ApplicationSettingsManager.isSityTourSpecific()) {
				advertisingURL = ApplicationSettingsManager.getStringForSetting("advertising_url");
			} else {
				// pubCount is the index of the image now shown, so the link opened matches that
				// image; S.pubIntentURL is indexed in step with S.pubImgID.
				advertisingURL = getString(S.pubIntentURL[pubCount]);
			}
			// Launch market, browser, or sendto depending on URL format
			if (advertisingURL.startsWith("market")) {
				AndroidUtils.InvokeMarket(this, advertisingURL);
			} else if (advertisingURL.startsWith("http")) {
				AndroidUtils.InvokeBrowser(this, advertisingURL);
			} else if (advertisingURL.lastIndexOf("@") > -1) {
				AndroidUtils.InvokeEmail(this, advertisingURL);
			}
		}
	}

	// Handler for error when downloading trails lists that will display the proper message
	private Handler handlerErrorObtainingTrailsList = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			// -3 from downloadLists gets a radius-too-large message; any other nonzero code gets
			// the generic error.
			if (msg.what == -3) {
				MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsListTooLargeRadius);
			} else {
				MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsList);
			}
		}
	};
	
	// Refresh the user and radius trails list. screen_to_show_if_success is the activity
	// result value to be returned to the calling activity in case of success downloading the lists. 
	// If clean_lists is true then the lists will be cleaned before downloading new data. 
	private void refreshTrailsLists(final int screen_to_show_if_success, final boolean clean_lists) {
		// Create thread for downloading new lists in background:
		MessagesManager.showToastMessage(this, R.string.please_wait, false);
		// The download runs off the UI thread; errors go back through the handler so the message
		// is shown on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (clean_lists) {
					TrailsManager.cleanLists();
				}
				int success = TrailsManager.downloadLists();
				MessagesManager.hideLastToastMessage();
				// Only 0 counts as success; that path sets the result and finishes directly from
				// the worker thread.
				if (success == 0) {
					// Lists downloaded successfully. We can now call the list activity
					TrackTypeListScreen_mid.this.setResult(screen_to_show_if_success);
					TrackTypeListScreen_mid.this.finish();
				} else {
					// There was a problem downloading the trails list file
					handlerErrorObtainingTrailsList.sendEmptyMessage(success);
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		// Ensure "please wait" message is taken out
		MessagesManager.hideLastToastMessage();
		if (timerPub != null) {
			timerPub.cancel();
			timerPub = null;
		}
		super.onDestroy();
	}
	
}
