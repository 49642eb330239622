/*
 * Activity that shows six chosen recording measures and drives the recorder's start, pause, stop,
 * save and send actions. onCreate binds the views, builds the measure adapter and starts a
 * one-second timer whose ticks post UPDATE_SCREEN to the main-thread handler, which calls
 * updateScreen to redraw labels, values and the record and stop buttons from TrackRecorder's
 * status. Stopping opens a choice dialog; saving opens EditTrailScreen for a result, and its
 * returned extras are written, and optionally sent, on a timer thread that reports outcomes back
 * through the same handler. Several actions end the screen with a result code for the caller, some
 * after storing runCapturePhotoImmediateState in the application preferences.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.MeasureInfoListAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.measures.MeasureTheme;
import com.fenvelin.parser.MediaPoint;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;
import com.quatador.libs.util.BitmapUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recording counter screen: shows the selected measures and
 * controls the track recording (start, pause, stop, save and send).
 */
public class ChronoInfoScreen extends Activity implements OnClickListener {

	// windows buttons
	private LinearLayout[] mButtons;

	// Label textview
	private TextView[] mWindowsLabel;

	// number textview
	private TextView[] mWindowsValue;

	// unity textview
	private TextView[] mWindowsUnity;

	// theme button
	private ImageButton mThemeButton;

	// profile button
	private ImageButton mProfileButton;

	// POI button
	private ImageButton mPOIButton;

	/**
	 * Camera button; with a recording in progress and a valid location it closes the screen like
	 * the POI button, but stores capture state 1 instead of 0.
	 */
	private ImageButton mCameraButton;

	// show record on map toggle button
	private ImageButton mMapLockButton;

	/**
	 * Flips the followed direction in ProjectionLocationManager; updateInvertTrackButton then sets
	 * its arrow image to match.
	 */
	private ImageButton btnInvertTrackButton;

	// record or pause button
	private ImageButton mRecButton;

	// stop button
	private ImageButton mStopButton;

	// Tablet close button
	private Button btnCloseChrono;

	// measures list adapter
	private MeasureInfoListAdapter mad;

	// current activity
	private Context mContext;

	// update timer task
	private Timer updateTimer;

	// save and send track timer task
	private Timer timersavesendtrack;
	
	// stop recording dialog
	private AlertDialog mDialogRecord;

	// Manager : location
	private FenvelinLocationManager manager;
	
	public static AlertDialog mSavetrackDialog;

	/**
	 * The "PrefFile" preferences, read for the nosleep flag in onCreate and for the registered
	 * flag before save and send.
	 */
	private SharedPreferences mSettings;

	private boolean mustKeepGPS;

	/**
	 * Message code for the periodic refresh; it shares the handler's what values with the WARN_
	 * codes, so it must stay distinct from them (0 against 2 to 7).
	 */
	private final static int UPDATE_SCREEN = 0;

	// counter separator
	private View mCounterSeparator;

	// QuataDor edittexts

	private EditText edittext_trailname;

	private EditText edittext_traildescription;

	private Spinner spinner_activity;

	private Spinner spinner_difficulty;

	private Spinner spinner_status;

	private Spinner spinner_lang;

	private TextView speedField;

	private TextView distanceField;

	private TextView timeField;

	private TextView lblNoRecording;

	/**
	 * Request code for EditTrailScreen; onActivityResult starts the save on RESULT_OK and resumes
	 * recording on RESULT_CANCELED.
	 */
	private static final int ACTIVITY_SAVE_TRAIL = 4000;

	/**
	 * Set by the stop dialog's save buttons before showSaveTrackDialog, sent to EditTrailScreen as
	 * trail.toSend and read again in StartSavingAndSendingTrack to choose between write only and
	 * write and send.
	 */
	private boolean sendtrailneeded;

	/**
	 * Request code for the camera intent started by goToCreatePicture.
	 */
	private static final int ACTIVITY_TAKE_PICTURE = 3000;

	/**
	 * Outcome codes posted by StartSavingAndSendingTrack, which runs on a timer thread and so
	 * leaves toasts and dialogs to the handler.
	 */
	private static final int WARN_TRAIL_SENT = 7;

	private final int WARN_UNABLE_ACCESS_STORAGE = 2;

	private final int WARN_NOT_ENOUGH_SPACE = 3;

	private final int WARN_TRAIL_SAVE_ERROR = 4;

	private final int WARN_TRAIL_SEND_ERROR = 5;

	private final int WARN_TRAIL_SEND_NOCONNECTION = 6;

	private int soundIDRecordStart;

	private TextView avgspeedField;

	private TextView maxspeedField;

	private boolean isTablet;

	/**
	 * Reports this screen to the analytics tracker each time the activity becomes visible, not
	 * only when it is created.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept for the inner listeners and the handler, which need a Context from outside the
		// activity's own methods.
		mContext = this;
		
		// Phones, meaning displays that are neither tablet nor half tablet, get the light theme;
		// setTheme has to run before super.onCreate and setContentView to take effect.
		Display disp = getWindowManager().getDefaultDisplay();
		if (!AndroidUtils.isTablet(disp)&&!AndroidUtils.isHalfTablet(disp)) {
			setTheme(android.R.style.Theme_Light);
		}
		
		Log.w("Display", "Size of screen: "+getWindowManager().getDefaultDisplay().getWidth()+";"+getWindowManager().getDefaultDisplay().getHeight());
		Log.w("Display", "Orientation of screen: "+ getWindowManager().getDefaultDisplay().getOrientation());
		super.onCreate(savedInstanceState);

		ACRAUtils.reportOnCreate(this);
		// Hide the windows title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout must be set before initControls, which looks up every view by id.
		setContentView(R.layout.screen_chronoinfo);



		mSettings = getSharedPreferences("PrefFile", MODE_PRIVATE);
		// With nosleep set, the window keeps the screen on while this activity is shown.
		if (mSettings.getBoolean("nosleep", false)) {
			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		manager = FenvelinLocationManager.getInstance();

		// Order matters: initControls fills the view arrays and generateMeasureList creates mad,
		// and updateScreen reads both once launchUpdateTimer's first tick, scheduled with no
		// delay, reaches it.
		initControls();

		generateMeasureList();

		launchUpdateTimer();

		// Loads the saved measure selection; the first posted refresh is handled only after
		// onCreate returns, so it already sees this configuration.
		RecordMeasureManager.getInstance().loadConfig();

		// Needs btnInvertTrackButton, so it must stay after initControls.
		updateInvertTrackButton();
		
		// Only a fresh launch reads the intent extras; a recreated activity only gets the
		// download_dtm tip when DtmUtils finds no file.
		if (savedInstanceState == null)
		{
			Bundle bundle = getIntent().getExtras();

			if (bundle!=null)
			{
				// takePhotoImmediate turns this screen into a pass-through: it stores capture
				// state 1 and finishes at once with result 140, without showing the tip.
				if (bundle.getBoolean("takePhotoImmediate"))
				{
					// if we want to close this screen and activate the capture of pictures
					SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
					ed.putInt("runCapturePhotoImmediateState", 1);
					// commit writes synchronously, so the state is stored before the caller gets
					// the result.
					ed.commit();

					// return to the calling screen

					setResult(140);
					finish();
				}
				else
				{
					// check if the file is in storage. If not, display an advise.
					if (!DtmUtils.isExistingDtmFile()){
						MessagesManager.showTipIfNeeded(this, "download_dtm");
					}
				}
			}
			else
			{
				// check if the file is in storage. If not, display an advise.
				if (!DtmUtils.isExistingDtmFile()){
					MessagesManager.showTipIfNeeded(this, "download_dtm");
				}
			}
		}
		else
		{
			// check if the file is in storage. If not, display an advise.
			if (!DtmUtils.isExistingDtmFile()){
				MessagesManager.showTipIfNeeded(this, "download_dtm");
			}
		}
	}
	
	/**
	 * Shows a right arrow when the followed direction is true or unknown, since null is treated as
	 * true, and a left arrow when it is false.
	 */
	private void updateInvertTrackButton()
	{
		Boolean sens = ProjectionLocationManager.getInstanceForPhoneAndTablet().getFollowedDirection();
		if (sens==null) sens = true;
		if (sens)
		{
			btnInvertTrackButton.setImageResource(R.drawable.btn_arrow_right);
		}
		else
		{
			btnInvertTrackButton.setImageResource(R.drawable.btn_arrow_left);
		}
	}

	// On Resume we update screen
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes at once on return instead of waiting up to a second for the next timer tick.
		updateScreen();
	}

	// Build the measures adapter
	private void generateMeasureList() {

		// The adapter wraps the full measure list; it backs the per-window chooser dialogs in
		// onClick and is notified on every refresh.
		mad = new MeasureInfoListAdapter(this, RecordMeasureManager
				.getInstance().getMeasures());

	}

	// launch screen refresh task
	private void launchUpdateTimer() {
		// The TimerTask runs on the timer's own thread, so it only posts UPDATE_SCREEN and leaves
		// the view work to the handler on the main thread; the period is 1000 ms with no initial
		// delay.
		updateTimer = new Timer("updatechronoinfoscreen");
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(UPDATE_SCREEN);
			}
		}, 0, 1000);
	}

	@Override
	public void onDestroy() {
		// Cancelling stops the ticks from posting refreshes after the activity is gone; this
		// relies on launchUpdateTimer having run in onCreate.
		updateTimer.cancel();
		updateTimer = null;
		
		// Dismissing the stop dialog keeps its window from outliving the activity.
		if (mDialogRecord != null) {
			mDialogRecord.dismiss();
			mDialogRecord=null;
		}

		super.onDestroy();
	}

	private void initControls() {

		// labels
		mWindowsLabel = new TextView[6];
		// values
		mWindowsValue = new TextView[6];
		// unities
		mWindowsUnity = new TextView[6];
		// all buttons
		mButtons = new LinearLayout[6];

		// settings labels textview
		mWindowsLabel[0] = (TextView) findViewById(R.id.cpt_info1_label);
		mWindowsLabel[1] = (TextView) findViewById(R.id.cpt_info2_label);
		mWindowsLabel[2] = (TextView) findViewById(R.id.cpt_info3_label);
		mWindowsLabel[3] = (TextView) findViewById(R.id.cpt_info4_label);
		mWindowsLabel[4] = (TextView) findViewById(R.id.cpt_info5_label);
		mWindowsLabel[5] = (TextView) findViewById(R.id.cpt_info6_label);

		// setting values textview
		mWindowsValue[0] = (TextView) findViewById(R.id.cpt_info1_value);
		mWindowsValue[1] = (TextView) findViewById(R.id.cpt_info2_value);
		mWindowsValue[2] = (TextView) findViewById(R.id.cpt_info3_value);
		mWindowsValue[3] = (TextView) findViewById(R.id.cpt_info4_value);
		mWindowsValue[4] = (TextView) findViewById(R.id.cpt_info5_value);
		mWindowsValue[5] = (TextView) findViewById(R.id.cpt_info6_value);

		// unity setting textview
		mWindowsUnity[0] = (TextView) findViewById(R.id.cpt_info1_unity);
		mWindowsUnity[1] = (TextView) findViewById(R.id.cpt_info2_unity);
		mWindowsUnity[2] = (TextView) findViewById(R.id.cpt_info3_unity);
		mWindowsUnity[3] = (TextView) findViewById(R.id.cpt_info4_unity);
		mWindowsUnity[4] = (TextView) findViewById(R.id.cpt_info5_unity);
		mWindowsUnity[5] = (TextView) findViewById(R.id.cpt_info6_unity);

		// windows buttons
		mButtons[0] = (LinearLayout) findViewById(R.id.cpt_info1);
		// Each of the six windows has this activity as its listener; onClick compares the clicked
		// view with mButtons to find the index.
		mButtons[0].setOnClickListener(this);
		mButtons[1] = (LinearLayout) findViewById(R.id.cpt_info2);
		mButtons[1].setOnClickListener(this);
		mButtons[2] = (LinearLayout) findViewById(R.id.cpt_info3);
		mButtons[2].setOnClickListener(this);
		mButtons[3] = (LinearLayout) findViewById(R.id.cpt_info4);
		mButtons[3].setOnClickListener(this);
		mButtons[4] = (LinearLayout) findViewById(R.id.cpt_info5);
		mButtons[4].setOnClickListener(this);
		mButtons[5] = (LinearLayout) findViewById(R.id.cpt_info6);
		mButtons[5].setOnClickListener(this);

		// Themes button
		mThemeButton = (ImageButton) findViewById(R.id.cpt_button_theme);
		mThemeButton.setOnClickListener(this);

		mProfileButton = (ImageButton) findViewById(R.id.cpt_button_profile);
		mProfileButton.setOnClickListener(this);

		// show record on map toggle button
		mMapLockButton = (ImageButton) findViewById(R.id.cpt_button_maplock);
		mMapLockButton.setOnClickListener(this);

		// recording button
		mRecButton = (ImageButton) findViewById(R.id.cpt_button_rec);
		mRecButton.setOnClickListener(this);

		mStopButton = (ImageButton) findViewById(R.id.cpt_button_rec_stop);
		mStopButton.setOnClickListener(this);

		mPOIButton = (ImageButton) findViewById(R.id.cpt_button_poi);
		mPOIButton.setOnClickListener(this);

		mCameraButton = (ImageButton) findViewById(R.id.cpt_button_camera);
		mCameraButton.setOnClickListener(this);

		mCounterSeparator = findViewById(R.id.counterSeparator);

		btnCloseChrono = (Button) findViewById(R.id.btnCloseChrono);
		btnCloseChrono.setOnClickListener(this);
		
		btnInvertTrackButton = (ImageButton) findViewById(R.id.cpt_counter_button_invert_track);
		btnInvertTrackButton.setOnClickListener(this);

		// On phones the background layout fills the window in both dimensions (-1 is MATCH_PARENT)
		// and the tablet close button is hidden, which leaves back and the menu as the ways out.
		if (!AndroidUtils.isTablet(this.getWindowManager().getDefaultDisplay())&&!AndroidUtils.isHalfTablet(this.getWindowManager().getDefaultDisplay())) {
			ViewGroup v = (ViewGroup) findViewById(R.id.cpt_layout_background);
			v.getLayoutParams().width = -1;
			v.getLayoutParams().height = -1;
			btnCloseChrono.setVisibility(View.GONE);
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with result 100 through showMapScreen and then still passes the event on
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showMapScreen();
		}
		return super.onKeyDown(keyCode, event);
	}

	// Show map screen
	private void showMapScreen() {
		
		setResult(100);
		finish();
	}
	

	// update screen windows values
	private void updateScreen() {
		// Each window shows the label, value and unit of the measure selected for its index;
		// indexes 0 to 5 match the array sizes set in initControls.
		for (int i = 0; i < 6; i++) {
			mWindowsLabel[i].setText(RecordMeasureManager.getInstance()
					.getSelectedMeasure(i).getLabel());
			mWindowsValue[i].setText(RecordMeasureManager.getInstance()
					.getSelectedMeasure(i).getValue());
			// The unit is made invisible rather than gone when the value is the "---" placeholder
			// or the unit is empty, so the window keeps its layout space.
			mWindowsUnity[i].setText(RecordMeasureManager.getInstance()
					.getSelectedMeasure(i).getUnity());

			// hide unity if datas are not founded
			if (RecordMeasureManager.getInstance().getSelectedMeasure(i)
					.getValue().equals("---")
					|| RecordMeasureManager.getInstance().getSelectedMeasure(i)
							.getUnity().equals(""))
				mWindowsUnity[i].setVisibility(TextView.INVISIBLE);
			else
				mWindowsUnity[i].setVisibility(TextView.VISIBLE);
		}

		// Update lock button
		boolean mustHide = PreferencesManager.getInstance()
				.getBooleanForPreference("showRecordOnMap");
		// When showRecordOnMap is true the on icon is shown, otherwise the off icon.
		if (mustHide)
			mMapLockButton.setImageResource(R.drawable.ic_counter_bars_on);
		else
			mMapLockButton.setImageResource(R.drawable.ic_counter_bars_off);

		// redraw screen
		mad.notifyDataSetChanged();

		// recorder status: 2 = stopped, 1 = paused, 0 = recording
		if (TrackRecorder.getInstance().getCurrentStatus() == 2) {
			// Stopped: only the start button remains, with no icon and its height from
			// DPI.toPixels(100), and the stop button and separator are gone.
			mStopButton.setVisibility(View.GONE);

			mRecButton
					.setBackgroundResource(R.drawable.ic_counter_start_default);
			mRecButton.setImageDrawable(null);
			mRecButton.getLayoutParams().height = DPI.toPixels(100);
			
			mCounterSeparator.setVisibility(View.GONE);

		} else if (TrackRecorder.getInstance().getCurrentStatus() == 1) {
			// Paused: the record button shrinks to DPI.toPixels(50) and shows resume above the
			// stop button, with the separator between them.
			mStopButton.setVisibility(View.VISIBLE);

			mRecButton
					.setBackgroundResource(R.drawable.bg_counter_halfcircle_top);
			mRecButton.setImageResource(R.drawable.ic_counter_resume);
			mRecButton.getLayoutParams().height = DPI.toPixels(50);
			
			mCounterSeparator.setVisibility(View.VISIBLE);

		} else if (TrackRecorder.getInstance().getCurrentStatus() == 0) {
			// Recording: the same split layout as paused, but the icon is pause, so the next press
			// pauses; any other status leaves the buttons as they are.
			mStopButton.setVisibility(View.VISIBLE);
			mRecButton
					.setBackgroundResource(R.drawable.bg_counter_halfcircle_top);
			mRecButton.setImageResource(R.drawable.ic_counter_pause);
			mRecButton.getLayoutParams().height = DPI.toPixels(50);
			mCounterSeparator.setVisibility(View.VISIBLE);
		}

	}

	// Create options menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// The home entry is added only when isSityTour is true, and the share entry only when
		// sharing_allowed is true or unset, since its default is true.
		if (ApplicationSettingsManager.isSityTour())
		menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true))
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		return true;
	}

	// When click on an option
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are added without ids, so they are matched here by comparing their titles with the
		// string resources.
		boolean handle = false;

		if (item.getTitle().equals(getString(R.string.map))) {
			handle = true;

			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();

		} else if (item.getTitle().equals(getString(R.string.home_menu))) {
			handle = true;
			setResult(147);
			finish();
		} else if (item.getTitle().equals(getString(R.string.help))) {
			handle = true;
			ApplicationHelpGuide.showHelp(ChronoInfoScreen.this);
		} else if (item.getTitle()
				.equals(getString(R.string.advise_application))) {
			ApplicationAdviser.adviseApplication(ChronoInfoScreen.this);
			// The share action leaves handle false, so the superclass also gets the item.
			handle = false;
		}

		return handle || super.onOptionsItemSelected(item);
	}

	// On button clic managements
	public void onClick(View view) {
		// Theme button : choose theme
		if (view == mThemeButton) {
			// Theme names are listed in the order of getThemes, so the chosen index picks the same
			// theme from that list; the template is then applied, saved and shown, in that order.
			ArrayAdapter ad = new ArrayAdapter(this,
					android.R.layout.select_dialog_item);
			Builder builder = new Builder(this);
			for (int i = 0; i < RecordMeasureManager.getInstance().getThemes()
					.size(); i++) {
				ad.add(RecordMeasureManager.getInstance().getThemes().get(i)
						.getName());
			}
			builder.setAdapter(ad, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					RecordMeasureManager.getInstance().applyTemplate(
							RecordMeasureManager.getInstance().getThemes().get(
									which));
					RecordMeasureManager.getInstance().saveConfig();
					updateScreen();
				}
			});
			builder.setTitle(getString(R.string.cpt_dialog_choose_theme));
			builder.show();
		} else if (view == mProfileButton) {
			Intent graphicIntent = new Intent(this, AltitudeProfileScreen.class);
			startActivity(graphicIntent);
		} else if (view == mPOIButton) {
			// A POI needs a recording that is not stopped and a valid location; otherwise a
			// message is shown and the screen stays. On success it stores capture state 0 and
			// finishes with result 140.
			FenvelinLocationManager manager = FenvelinLocationManager.getInstance();
			if (TrackRecorder.getInstance().getCurrentStatus() == 2) {
				MessagesManager.showSimpleMessage(this,
						R.string.cpt_dialog_recording_problem);
			} else if (!manager.isLocationValid()){
				MessagesManager.showSimpleMessage(this,
					R.string.AccuracyPOI);
			} else {	
				// if we want to close this screen and activate the capture of pictures
				SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
				ed.putInt("runCapturePhotoImmediateState", 0);
				ed.commit();

				// return to the calling screen
				
				setResult(140);
				finish();
			}
		} 
		else if (view == btnCloseChrono) {
			setResult(100);
			finish();
		}
		else if (view == mRecButton) {
			// The record button acts by status: stopped starts a new recording through
			// StartRecording with a sound, paused resumes through the service with a sound, and
			// recording pauses without a sound; the screen is redrawn at once after each.
			if (TrackRecorder.getInstance().getCurrentStatus() == 2) {
				StartRecording();
				AndroidUtils.playStartRecordSound(this);
			}
			else if (TrackRecorder.getInstance().getCurrentStatus() == 1) {
				QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
				service.getRecorderInterface().startTrackRecording();
				AndroidUtils.playStartRecordSound(this);
			} else if (TrackRecorder.getInstance().getCurrentStatus() == 0) {
				QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
				service.getRecorderInterface().pauseTrackRecording();
			}
			
			updateScreen();
		} else if (view == mStopButton) {
			// StopRecording only opens the choice dialog, and the recorder's status changes only
			// when a dialog button acts.
			StopRecording();
			updateScreen();
		} else if (view == mCameraButton) {
			FenvelinLocationManager manager = FenvelinLocationManager.getInstance();
			if (TrackRecorder.getInstance().getCurrentStatus() == 2) {
				MessagesManager.showSimpleMessage(this,
						R.string.cpt_dialog_recording_problem);
			} 
			else if (!manager.isLocationValid()){
				MessagesManager.showSimpleMessage(this,
					R.string.AccuracyPOI);
			}
			else { 
				// if we want to close this screen and activate the capture of pictures
				SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
				// Same checks and result as the POI button, but with capture state 1, the value
				// onCreate also stores for takePhotoImmediate.
				ed.putInt("runCapturePhotoImmediateState", 1);
				ed.commit();

				// return to the calling screen
				
				setResult(140);
				finish();
			}
		} else if (view == mMapLockButton) {

			// Flips the stored showRecordOnMap value and refreshes so the icon follows it.
			boolean mustHide = PreferencesManager.getInstance()
					.getBooleanForPreference("showRecordOnMap");
			PreferencesManager.getInstance().putBooleanForPreference(
					"showRecordOnMap", !mustHide);
			updateScreen();
		}
		else if (view == btnInvertTrackButton) {
			ProjectionLocationManager.getInstanceForPhoneAndTablet().invertFollowedDirection();
			updateInvertTrackButton();
		}

		else {
			// Any other view is compared with the six measure windows; pos is copied into a final
			// so the chooser's listener knows which window to change, and which is the position
			// picked in mad's list.
			for (int j = 0; j < 6; j++) {
				if (view == mButtons[j]) {
					final int pos = j;
					Builder builder = new Builder(this);
					builder.setAdapter(mad,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									RecordMeasureManager.getInstance()
											.setSelectionForIndex(pos, which);
									RecordMeasureManager.getInstance()
											.saveConfig();
									updateScreen();
								}
							});
					builder.setTitle(getString(R.string.cpt_dialog_choose_option));
					builder.show();
					// Returns once the matching window is found, skipping the remaining
					// comparisons.
					return;
				}
			}
		}
	}

	// Start recording
	private void StartRecording() {

		// Warn the user if the GPS is off or not precise enough
		FenvelinLocationManager manager = FenvelinLocationManager.getInstance();
		// The GPS checks only warn: recording is started through the service in every case, even
		// when the manager is not started or the location is invalid.
		if (!manager.isStarted()) {
			MessagesManager.showSimpleMessage(this,R.string.record_start_gps);
		} else {
			if (manager.isLocationValid()) {
				// A valid location with accuracy above 84 gets the precision warning; 84 or below
				// passes without a message.
				if (manager.getAccuracy() > 84) {
					MessagesManager.showSimpleMessage(this,R.string.notenoughprecision);
				}
			} else {
				MessagesManager.showSimpleMessage(this,R.string.notenoughprecision);
			}
		}
		
		QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
		service.getRecorderInterface().startTrackRecording();
		
	}

	// Recording is over
	private void StopRecording() {

		// Builds a choice dialog whose scrollable body holds three buttons: save and send, save
		// only, and clear. The neutral cancel button has an empty listener, so cancelling leaves
		// the recording as it was.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		ScrollView sv = new ScrollView(this);

		LinearLayout ll;
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Save and send with trail title
		Button button;
		button = new Button(this);
		button.setTextSize(20);
		button.setText(R.string.save_and_send_recording);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both save buttons need at least one recorded trail point; with null or empty
				// points only an error message is shown and the dialog stays open.
				if (TrackRecorder.getInstance().getTrailpoints() != null &&
						TrackRecorder.getInstance().getTrailpoints().size() != 0) {

					QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
					// Recording is paused before the edit screen opens, so no points are added
					// while the trail details are filled in; a cancelled edit resumes it in
					// onActivityResult.
					service.getRecorderInterface().pauseTrackRecording();
					
					mDialogRecord.dismiss();

					// Sending needs a registered user; otherwise the screen finishes with result
					// 105 through showLogScreen, with the recording still paused.
					if (!mSettings.getBoolean("registered", false)) {
						Toast.makeText(ChronoInfoScreen.this,
								R.string.not_logged_in, Toast.LENGTH_LONG)
								.show();
						showLogScreen();
					} else {
						sendtrailneeded = true;
						showSaveTrackDialog();
					}

				} else {
					MessagesManager.showSimpleMessage(ChronoInfoScreen.this,R.string.error_recorded_trail_clean);
				}

			}
		});
		ll.addView(button);

		Button button1;
		button1 = new Button(this);
		button1.setTextSize(20);
		button1.setText(R.string.save_recording);
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (TrackRecorder.getInstance().getTrailpoints() != null &&
						TrackRecorder.getInstance().getTrailpoints().size() != 0) {

					QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
					service.getRecorderInterface().pauseTrackRecording();
					mDialogRecord.dismiss();

					sendtrailneeded = false;
					showSaveTrackDialog();

				} else {
					MessagesManager.showSimpleMessage(ChronoInfoScreen.this,R.string.error_recorded_trail_clean);											
				}

			}
		});

		ll.addView(button1);

		Button button2;
		button2 = new Button(this);
		button2.setTextSize(20);
		button2.setText(R.string.clear_recording);
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clearing asks for confirmation in a second dialog: only yes stops and clears the
				// recording and closes the choice dialog, while no leaves the choice dialog open.
				new AlertDialog.Builder(mContext)
		        .setMessage(R.string.confirm_clear_recording)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	stopAndClearRecording();		
		            	mDialogRecord.dismiss();
		            }
		        })
		        .setNegativeButton(R.string.no, null)
		        .show();			
			}
		});

		ll.addView(button2);

		sv.addView(ll);

		dialog.setView(sv);
		
		dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Kept in mDialogRecord so the button listeners can dismiss it and onDestroy can close it.
		mDialogRecord = dialog.create();
		mDialogRecord.setTitle(getString(R.string.cpt_dialog_stop_action));
		mDialogRecord.show();

	}

	private void showSaveTrackDialog() {

		// trail.toSend tells EditTrailScreen whether this is save and send; its result returns to
		// onActivityResult under ACTIVITY_SAVE_TRAIL.
		Intent it = new Intent(this, EditTrailScreen.class);
		it.putExtra("trail.toSend", sendtrailneeded);
		startActivityForResult(it, ACTIVITY_SAVE_TRAIL);

	}

	// Save and send on web service track
	private void StartSavingAndSendingTrack(Bundle bundle) {

		// Runs on timersavesendtrack's thread; cancelling on the first run makes the fixed-rate
		// schedule from onActivityResult execute this once, and clearing the field readies it for
		// the next save.
		timersavesendtrack.cancel();
		timersavesendtrack=null;
		String trailname = bundle.getString("trail.name");
		// Slashes and backslashes in the name become hyphens before it reaches the recorder, e.g.
		// "Hill/Loop\A" becomes "Hill-Loop-A".
		trailname = trailname.replace("/", "-");
		trailname = trailname.replace("\\", "-");
		String traildescription = bundle.getString("trail.description");
		int trailactivityid = S.getActivityForString(bundle.getString("trail.activity_type"));
		int difficulty = S.getDifficultyForString(bundle.getString("trail.difficulty"));
		// The status is passed only on the send path; WriteTrailToFile takes no status.
		int status = S.getStatusForString(bundle.getString("trail.status"));
		String lang = S.getLangForString(bundle.getString("trail.language"));

		int result;
		AnalyticsTracker.instance().addEvent("TRACK_RECORDING", "SAVING_RECORD");
		if (sendtrailneeded) {
			AnalyticsTracker.instance().addEvent("TRACK_RECORDING", "SENDING_RECORD");
			result = TrackRecorder.getInstance()  
					.WriteTrailToFileAndSend(trailname, traildescription, trailactivityid, difficulty,status, lang);
		} else {
			result = TrackRecorder.getInstance()
					.WriteTrailToFile(trailname, traildescription, trailactivityid, difficulty, lang);
		}
		// Hides the please-wait toast shown in onActivityResult once the write has returned,
		// before any outcome message.
		MessagesManager.hideLastToastMessage();
		// result: 0 = success, 1 = save error, 2 = send error
		if (result == 0) {
			if (sendtrailneeded) {
				handler.sendEmptyMessage(WARN_TRAIL_SENT);
			}
			// After success the recording is cleared; a save error (1) keeps it, paused, while a
			// send error (2) still clears it once the message is chosen by whether a connection is
			// enabled. Any other result posts nothing and clears nothing.
			stopAndClearRecording();
		} else if (result == 1) {
			handler.sendEmptyMessage(WARN_TRAIL_SAVE_ERROR);
		} else if (result == 2) {
			if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled())
				handler.sendEmptyMessage(WARN_TRAIL_SEND_NOCONNECTION);
			else
				handler.sendEmptyMessage(WARN_TRAIL_SEND_ERROR);
			stopAndClearRecording();
		}
	}
	
	/**
	 * Called after a finished save and from the clear confirmation, which means it can run on the
	 * timer thread as well as the main thread.
	 */
	private void stopAndClearRecording(){
		QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
		service.getRecorderInterface().stopAndClearTrackRecording();
	}

	// Show the login screen
	private void showLogScreen() {
		// Shows please_wait and finishes with result 105 for the caller to act on.
		MessagesManager.showToastMessage(this,R.string.please_wait);
		setResult(105);
		finish();
	}


	/**
	 * Created with the activity on the main thread, so it handles both the refresh ticks and the
	 * save and send outcomes there, wherever they were posted from.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_SCREEN) {
				updateScreen();
			} else if (msg.what == WARN_TRAIL_SENT) {
				Toast.makeText(mContext, R.string.trail_sendsuccess,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == WARN_TRAIL_SAVE_ERROR) {
				MessagesManager.showSimpleMessage(mContext,R.string.trail_saveerror);
			} else if (msg.what == WARN_TRAIL_SEND_ERROR) {
				MessagesManager.showSimpleMessage(mContext,R.string.trail_senderror);
			} else if (msg.what == WARN_TRAIL_SEND_NOCONNECTION) {
				MessagesManager.showSimpleMessage(mContext,R.string.trail_sendnoconnection);
			}

		}
	};
	
	/**
	 * Builds EditPOIScreen.uriPhoto as a .jpg path in the public Pictures directory, falling back
	 * to the current storage path when that step throws, creates the directory if it is missing
	 * and starts the camera with that file as EXTRA_OUTPUT; the photo is picked up in
	 * onActivityResult.
	 */
	public void goToCreatePicture(){
		
		// Get the directory for the user's public pictures directory. 
		try{
			File storageDir = Environment.getExternalStoragePublicDirectory(  Environment.DIRECTORY_PICTURES);
			
			EditPOIScreen.uriPhoto = storageDir.getAbsolutePath() + File.separator + EditPOIScreen.buildResourcePath() + ".jpg";
			
	        if (!storageDir.exists())
	            storageDir.mkdir();
		}catch(Exception e){
			
			EditPOIScreen.uriPhoto = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName()+File.separator + EditPOIScreen.buildResourcePath() + ".jpg";

		}
		
		File file = new File(EditPOIScreen.uriPhoto);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		
		try {
			startActivityForResult(cameraIntent, ACTIVITY_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			// With no camera app installed, only a toast is shown and no result comes back.
			Toast.makeText(this, getString(R.string.no_photo_activity_found), Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	// Result of activite called
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		
		if( resultCode == RESULT_OK ) {
			
			switch( requestCode ) {
			
			// The camera wrote to uriPhoto, which still holds the path from goToCreatePicture
			// here; it is reset only at the end of this method.
			case ACTIVITY_TAKE_PICTURE:
				// Add the image path to the POI
				fixPicture(EditPOIScreen.uriPhoto);
				break;
			case ACTIVITY_SAVE_TRAIL:
				// The save is moved off the main thread onto a new Timer; data is final so the
				// task can read its extras, and StartSavingAndSendingTrack cancels the timer on
				// its first run.
				MessagesManager.showToastMessage(ChronoInfoScreen.this,R.string.please_wait_save_track, false);
				timersavesendtrack = new Timer();
				timersavesendtrack.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						Bundle bundle = data.getExtras();
						StartSavingAndSendingTrack(bundle);
					}
				}, 0, 1000);
			}
		}
		else if( resultCode == RESULT_CANCELED ) {
			switch( requestCode ) {
			// A cancelled edit resumes the recording that the stop dialog's save buttons paused.
			case ACTIVITY_SAVE_TRAIL:
				QuataDorService service  = (QuataDorService)ServiceRunner.getInstance().getService();
				service.getRecorderInterface().startTrackRecording();
				break;
			}
		}
		// The photo path is reset after every result, whatever the request code; fixPicture has
		// already passed the string to the background task, so the task is not affected.
		EditPOIScreen.uriPhoto = "";
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	private void fixPicture(String uri){
		// Passes the same path as both path and uri; the task reads uri.
		fixPictureAsync(uri,BitmapUtils.QUALITY_LOW,this, uri);
	}
	
	// Resize picture for POI
	public void fixPictureAsync(String path, String quality, ChronoInfoScreen ctx, String uri){
		// The size comes from photo_saving_size: average, which is also the default, gives
		// 600x600, small gives 480x360, big gives 1000x1000, and any other value keeps the initial
		// 480x360. BitmapUtils.fixPictureFile returns a file name that onPostExecute hands to
		// handleNewImage on the main thread.
		AsyncTask at = new AsyncTask(){


			@Override
			protected Object doInBackground(Object... params) {
				
				int sizeW,sizeH;

				sizeW = 480;
				sizeH = 360;
				
				String size = PreferencesManager.getInstance().getStringForPreference("photo_saving_size", "average");
				
				if(size.equals("average")){
					sizeW = 600;
					sizeH = 600;
				}else if(size.equals("small")){
					sizeW = 480;
					sizeH = 360;
				}else if(size.equals("big")){
					sizeW = 1000;
					sizeH = 1000;
				}
				
				
				String obtainedUri = BitmapUtils.fixPictureFile(new File(uri), sizeW,sizeH);
				return obtainedUri;
			}


			@Override
			protected void onPostExecute(Object result) {
				handleNewImage((String)result);
				super.onPostExecute(result);
			}
		};
		at.execute();
	}
	
	public void handleNewImage(String fileName){
		
		// Wraps the image in an untitled MediaPoint of type Image for all languages, attaches it
		// to a new PointOfInterest and registers that with the recorder through addPOI and then
		// updatePOI.
		PointOfInterest p = new PointOfInterest();
		
		MediaPoint mp = new MediaPoint();
		mp.setTitle("");
		mp.setType("Image");
		mp.setUrl(fileName);
		mp.setLang("all");
		
		p.addMedia(mp);
		
		TrackRecorder.getInstance().addPOI(p);	
		TrackRecorder.getInstance().updatePOI(p);
	}

}
