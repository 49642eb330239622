/*
 * Shows the detail page of one trail and drives its download, opening, sending, renaming, deletion
 * and rating. showTrackScreen finds the Track from the intent extras, either in serialized lists
 * on storage or on the web. It then fills the views and starts background loaders for the gallery,
 * minimap, elevation profile, marker image, criteria and ratings. Button clicks lead to
 * launchTrackDownload or sendCurrentTrack, which do their work on a Timer thread and report back
 * through handler, whose dialogs end in finalizeDownload. Fields such as track, tracknumber,
 * currentsource and gotomapaftertrackdownload carry state between these steps, and locallist.o is
 * the local index that several methods read and rewrite.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.AuthorIcon;
import com.fenvelin.adapters.AuthorIconListener;
import com.fenvelin.debug.Debug;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.ImageWorkFlow;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.WorkFlowInterface;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinNotificationManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.managers.SentTrailsManager;
import com.fenvelin.libs.managers.TrailsTransactionsManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.sityapi.SityAPITrailDetails;
import com.fenvelin.libs.ui.LockableScrollView;
import com.fenvelin.libs.ui.WarningView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.PowerUtils;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.sit.entities.CriteriaMultipleValues;
import com.fenvelin.sit.entities.CriteriaPlaces;
import com.fenvelin.trailmanager.entities.QRScanning;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;
import com.quatador.libs.util.QRCodeUtils;
import com.quatador.libs.util.TrackUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Each instance works on one Track. Most view fields are assigned inside showTrackScreen, so they
 * stay null when that method returns early because the trail is missing or a flavor check refuses
 * it.
 */
public class TrackScreen extends Activity{

	/**
	 * The source code chooses which serialized list getTrackById reads. In the image and criteria
	 * loaders it also chooses between files in the trail's folder (SOURCE_LOCAL) and the network
	 * (any other value).
	 */
	public static final int SOURCE_WEB = 0;	
	public static final int SOURCE_LOCAL = 1;
	public static final int SOURCE_ACCOUNT = 2;
	
	/**
	 * Codes posted to handler from Timer threads; handleMessage turns each one into a toast, a
	 * message box or one of the two question dialogs.
	 */
	private static final int SEND_SUCCESS = 0x00;
	private static final int WARN_TRAIL_SEND_ERROR = 0x01;
	private static final int WARN_TRAIL_SEND_NOCONNECTION = 0x02;
	private static final int WARN_TRAIL_UNAVAILABLE = 0x03;
	private static final int WARN_TRAIL_INTEGRITY_FAIL = 0x04;
	private static final int WARN_TRAIL_UPDATE_AVAILABLE = 0x05;
	
	/**
	 * tracknumber is the "track" extra minus 100000. from is the caller code, and it also decides
	 * the result code in backToPreviousScreen. currenttrackstatus is the visibility status picked
	 * in the send dialog, 1 or 3.
	 */
	private int tracknumber, currenttrackstatus, from = 0;	
	/**
	 * Set once in showTrackScreen; downloadTrack and every background loader branch on it, and its
	 * default 0 equals SOURCE_WEB.
	 */
	private int currentsource;
    /**
     * Read by finalizeDownload and by the integrity and update dialogs, which can run after a
     * later user choice, so the open-or-return choice made at click time must live in a field.
     */
    private boolean gotomapaftertrackdownload;
	private Track track;
	/**
	 * Fetcher used only by downloadTrack, for the GPX file and then the trail's features.
	 */
	private TrailsManager fd = new TrailsManager();
	/**
	 * Each TimerTask scheduled on these timers calls a method that cancels its own timer first, so
	 * the one-second fixed rate never repeats and the work runs once, off the UI thread.
	 */
	private Timer timer = null, timersendtrack;
	/**
	 * Progress dialog created by the two launch methods. It stays null when the Open button starts
	 * the load, so every dismissal checks for null.
	 */
	private ProgressDialog dialog = null;
	private AlertDialog sendDialog = null;
	private ImageButton btnShare;
	private LinearLayout workFlow;
	private RelativeLayout workFlowFrame;
	private TextView workFlowText;
	private HorizontalScrollView hzScrollView;
	private WebView wvComments;
	private LinearLayout llComments;
	/**
	 * Set in onCreate and cleared in onDestroy; handleMessage drops messages while it is null, so
	 * a send or download that ends after the screen is gone shows nothing.
	 */
	private Context mContext = null;
	private AlertDialog userReviewDialog = null;
	private RatingBar ratingBarReview = null;
	private EditText etCommentReview = null;
	/**
	 * Loads the trail's gallery; its link list also feeds the share button and the slideshow
	 * screen.
	 */
	private ImageWorkFlow iwf;
	private TextView ratingText;
	private RatingBar ratingBar;
	private Button btnGiveNotation,btnSeeNotations;
	
	private LockableScrollView scrollTrail;
	private ImageView imgMinimap,imgElevation,imgBalise;
	/**
	 * Kept so that onDestroy can recycle the decoded minimap, elevation and marker bitmaps.
	 */
	private Bitmap bitmapMinimap,bitmapElevation,bitmapBalise;
	private ProgressBar prgMinimap,prgElevation,prgComments;
	private TextView menuTxtElevation,menuTxtCriterias;
	private RelativeLayout rlElevation;
	private LinearLayout llBalise;
	private LinearLayout llCriteriasList;
	/**
	 * Copied from the intent and returned untouched in the result intent of backToPreviousScreen,
	 * so the calling list gets its position and sort order back.
	 */
	private int mListViewOffset;
	private int mOrder;
	/**
	 * QR serial read from the "rando-serialqr" preference during setup; a non-empty value sends
	 * launchTrackDownload through the transaction checks.
	 */
	private String serialqr;
	/**
	 * Filled by the criteria loader on its background thread, then read on the UI thread by
	 * doHunteringLogicComputation and handleCriterias.
	 */
	private Collection<CriteriaPlaces> criterias;
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen name to analytics each time the activity becomes visible.
		AnalyticsTracker.instance().setScreenName((Activity)this);
	}

	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to the main looper and handleMessage runs there. This is how Timer threads show toasts
	 * and dialogs. SEND_SUCCESS is tested apart from the else-if chain, but all codes differ, so
	 * each message triggers exactly one action.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {

			if (mContext != null)
			{
				if (msg.what == SEND_SUCCESS)
					Toast.makeText(mContext, R.string.trail_sendsuccess, Toast.LENGTH_LONG).show();

				if (msg.what == WARN_TRAIL_SEND_ERROR) 
					MessagesManager.showSimpleMessage(mContext,R.string.trail_senderror_send);
				else if (msg.what == WARN_TRAIL_SEND_NOCONNECTION)
					MessagesManager.showSimpleMessage(mContext,R.string.trail_sendnoconnection_send);
				else if (msg.what == WARN_TRAIL_UNAVAILABLE)
					MessagesManager.showSimpleMessage(mContext,R.string.alert_unavailable_trail);
				else if (msg.what == WARN_TRAIL_INTEGRITY_FAIL)
					askQuestionForIntegrity();
				else if (msg.what == WARN_TRAIL_UPDATE_AVAILABLE)
					askQuestionForUpdate();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ACRAUtils.reportOnCreate(this);
		mContext = this;
		// Theme and window feature are set before showTrackScreen calls setContentView, because
		// requesting a window feature after content is set throws.
		setTheme(android.R.style.Theme_Light_NoTitleBar);			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        PowerUtils.setCPUSleepEnabled(false);	
		
		//Remove author icon obsolete downloads ...
		AuthorIconManager.getInstance().stopDownload();

	
		showTrackScreen();	
		
		// Broadcasts the KILL_BROADCAST action once this screen is built; backToPreviousScreen
		// sends the same action again when leaving.
		Intent data = new Intent();
        data.setAction("com.fenvelin.KILL_BROADCAST");
        sendBroadcast(data);
		
	}
	
	/**
	 * Loads a whole Tracks list by Java deserialization and looks up one id. SOURCE_LOCAL reads
	 * locallist.o, SOURCE_WEB reads tracklist.o, and any other value, SOURCE_ACCOUNT included,
	 * reads accountlist.o. A missing file, unreadable stream or class mismatch is printed and
	 * gives null, so callers treat null as an unavailable trail.
	 */
	public static Track getTrackById(int id, int source) {

		File file;
		if (source == SOURCE_LOCAL)
			file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"locallist.o");
		else if (source == SOURCE_WEB)
			file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"tracklist.o");
		else
			file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"accountlist.o");

		Track t = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			Tracks tracks = (Tracks)ois.readObject();
			ois.close();
			t = tracks.getTrackById(id);

		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return t;
	}
	
	
	/**
	 * Builds the whole screen and is called again after a rename. Each call inflates a fresh
	 * layout, so views from an earlier pass are replaced rather than updated.
	 */
	private void showTrackScreen(){
		if (ApplicationSettingsManager.isSityTour())
			setContentView(R.layout.trackscreen);
		else
			setContentView(R.layout.trackscreen_quatador);

		
		
		// An extra of 100042 gives 42, 99990 gives -10, and a missing extra gives 0. Negative
		// numbers later show the Send button and skip the media integrity check in downloadTrack.
		tracknumber = getIntent().getIntExtra("track", 100000) - 100000;
		// A missing extra gives 200, which matches none of the ranges below. The source then stays
		// SOURCE_LOCAL, and backToPreviousScreen returns 200 as the result code.
		from = getIntent().getIntExtra("from", 200);
		serialqr = PreferencesManager.getInstance().getStringForPreference("rando-serialqr", "");
		
		// The preference is cleared as soon as it is read, so the serial applies only to this
		// visit; the field keeps the value for launchTrackDownload.
		if (!serialqr.equals(""))
		{
			PreferencesManager.getInstance().putStringForPreference("rando-serialqr", "");
			GLog.i("sity-action", "TrackScreen - serialqr found : " + serialqr);
		}
		
		mListViewOffset = getIntent().getIntExtra("listViewOffset", 0);
		mOrder = getIntent().getIntExtra("order", 5);
		
		boolean showdownloadbutton = true;
		
		// For callers 142, 123 and 1010 the local list is tried first, then the web through
		// QRCodeUtils; the plain Download button stays hidden on this path.
		if (from == 142 || from == 123 ||from==1010) {			
			showdownloadbutton = false;

			track = getTrackById(tracknumber, SOURCE_LOCAL);	
			if (track == null){	

				//try to download trace from the web
				if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
					// Offline with no local copy: the dialog's OK leaves the screen, and returning
					// here leaves every view field unassigned.
					new AlertDialog.Builder(mContext)
					.setMessage(R.string.alert_no_internet_connection)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							backToPreviousScreen(false);
						}
					}
							).show();
					return;
				}

				track = QRCodeUtils.readWebTrackObject(tracknumber);
				
				if (track != null)
				{
					// In the isSityTour flavor a web trail rated below 4 is refused. Both answers
					// finish with result 147, and Yes first calls InvokeMarket with a search
					// query.
					if (ApplicationSettingsManager.isSityTour() && track.getRating() < 4)
					{
						//Ask to go on the official application
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.MessageTrailNotAvailableInSityTour);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								AndroidUtils.InvokeMarket((Activity)mContext, "market://search?q=fenvelin");
								
								setResult(147);
								finish();
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(147);
								finish();
								
							}
						});
						builder.show();
						
						return;
					}
					else if (ApplicationSettingsManager.isSityTourSpecific()
							&& !track.getUsername().equals(ApplicationSettingsManager.getStringForSetting("sitytour_username")))
					{
						//Ask to go on the official application
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						// In the isSityTourSpecific flavor only trails whose username equals the
						// "sitytour_username" setting are shown. Other trails are refused the same
						// way, and OK opens a store page first.
						builder.setMessage(R.string.trail_not_available_in_application);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								AndroidUtils.InvokeMarket((Activity)mContext, "market://details?id=com.sitytour");
								
								setResult(147);
								finish();
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(147);
								finish();
								
							}
						});
						builder.show();
						
						return;
					}
					else
						currentsource = SOURCE_WEB;
				}
			}
			else 
				currentsource = SOURCE_LOCAL;

		}
		else {
			// The source comes from the caller code only when TrackUtils does not report the id as
			// local. For example, from=505 gives SOURCE_WEB, 707 gives SOURCE_ACCOUNT, 100 or 305
			// give SOURCE_LOCAL, and any other code, such as 600, keeps SOURCE_LOCAL.
			int source = SOURCE_LOCAL;
			if (!TrackUtils.isTrackLocal(tracknumber))
			{
				if (from == 100)			
					source = SOURCE_LOCAL;
				else if (from >= 500 && from <= 512)
					source = SOURCE_WEB;
				else if (from >= 300 && from <= 312)
					source = SOURCE_LOCAL;
				else if (from >= 700 && from <= 712)
					source = SOURCE_ACCOUNT;
			}

			currentsource = source;
			track = getTrackById(tracknumber, source);
		}

		// Every later step dereferences track, so a missing trail stops here; the dialog's OK goes
		// back with the download flag false.
		if(track == null){
			new AlertDialog.Builder(mContext)
			.setMessage(R.string.alert_unavailable_trail)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					backToPreviousScreen(false);
				}
			}
					).show();
			return;
		}
		
		workFlow = (LinearLayout)findViewById(R.id.workFlow);
		workFlowText = (TextView) findViewById(R.id.workFlowText);
		workFlowFrame = (RelativeLayout) findViewById(R.id.workFlowFrame);
	
		// Each downloaded image arrives in onNewImageDownloaded with its index and is appended as
		// a square thumbnail. Each arrival also reveals the frame, hides the status text and turns
		// the strip black.
		iwf = new ImageWorkFlow(track);
		iwf.setWorkFlowInterface(new WorkFlowInterface() {
			
			@SuppressWarnings("deprecation")
			public void onNewImageDownloaded(Drawable d,int number) {
				workFlowFrame.setVisibility(View.VISIBLE);
				workFlowText.setVisibility(View.GONE);
				hzScrollView.setBackgroundColor(Color.BLACK);
								
		      	// Converts dp to pixels with rounding. At density 2.0, 150 dp gives 300 px and the
		      	// 5 dp padding gives 10 px; at 1.5, 150 dp gives 225 px.
		      	final float scale = getResources().getDisplayMetrics().density;
		    	int pixels = (int) (150 * scale + 0.5f);
		    	
		    	
				ImageView iv = new ImageView(TrackScreen.this);
				iv.setLayoutParams(new ViewGroup.LayoutParams(pixels,pixels));
				// The index received with the image is passed as "selected" along with the full
				// link list, so the slideshow opens on the tapped image.
				iv.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						Intent inte = new Intent(TrackScreen.this,
								DiapositiveScreen.class);
						String[] links = iwf.getLinks();
						
						inte.putExtra("imageLinks", links);
						inte.putExtra("title", track.getName());
						inte.putExtra("selected", number);
						startActivity(inte);

					}
				});

				iv.setImageDrawable(d);
				iv.setBackgroundColor(Color.BLACK);

		    	int padding = (int) (5 * scale + 0.5f);
				iv.setPadding(padding, padding, padding, padding);
					
				workFlow.addView(iv);


			}
			
			public void onImageClicked(String path) {
			
			}

			// On error, or when the gallery is empty, the frame is hidden and a fixed French
			// status text is written in its place.
			public void onError() {
				workFlowText.setText("Erreur !");
				workFlowFrame.setVisibility(View.GONE);
			}

			public void onNoImageRetreived() {
				workFlowText.setText("Aucune image");
				workFlowFrame.setVisibility(View.GONE);
			}
		});
		iwf.runDownloadImagesAsync();


		// Holder of the header views handed to the author icon listener, which gets it back as
		// slTemp to set the icon and hide its spinner.
		S.ElementsList sl = new S.ElementsList();
		sl.usernameID = track.getUsername();
		sl.trackname = (TextView)findViewById(R.id.trackspec_trackname);
		sl.descr = (TextView)findViewById(R.id.trackspec_descr);
		sl.type = (ImageView)findViewById(R.id.trackspec_image);
		sl.star1 = (ImageView)findViewById(R.id.spec_star1);
		sl.star2 = (ImageView)findViewById(R.id.spec_star2);
		sl.star3 = (ImageView)findViewById(R.id.spec_star3);
		sl.star4 = (ImageView)findViewById(R.id.spec_star4);
		sl.star5 = (ImageView)findViewById(R.id.spec_star5);
		sl.imgMedal = (ImageView)findViewById(R.id.imgMedal);
		sl.duree = (TextView)findViewById(R.id.TrackDuration);
		sl.DeniNeg = (TextView)findViewById(R.id.TrackDescent);
		sl.DeniPos = (TextView)findViewById(R.id.TrackAscent);
		sl.distance = (TextView)findViewById(R.id.TrackDistance);
		sl.length = (TextView)findViewById(R.id.TrackLength);
		sl.difficulty = (TextView)findViewById(R.id.TrackDifficulty);
		sl.btnDelete = (Button)findViewById(R.id.btnDelete);
		sl.btnDownload = (Button)findViewById(R.id.btnDownload);
		sl.btnDownloadAndOpen = (Button) findViewById(R.id.btnDownloadAndOpen);
		sl.btnOpen = (Button)findViewById(R.id.btnOpen);
		sl.btnRename = (Button)findViewById(R.id.btnRename);
		sl.btnSend = (Button)findViewById(R.id.btnSend);
		btnShare = (ImageButton)findViewById(R.id.btnShare);

		// Sharing is on unless the "sharing_allowed" setting is false; the same setting controls
		// the share item in the options menu.
		if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true))
		{
			btnShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Negative trail ids cannot be shared and show a message; id 0 and above go on
					// to share.
					if (track.getTrailID() < 0)
					{
						MessagesManager.showSimpleMessage(TrackScreen.this, R.string.cannot_share_local_trail);
					}
					else
					{
						
						if (iwf.getLinks() != null && iwf.getLinks().length > 0)
						{
							String path = iwf.getLinks()[0];
							
							
							if (path.startsWith("http://"))
							{
								runFirstImageDownloadInBackground(path);
							}
							else
							{
								path = path.replace("file://", "");
								ApplicationAdviser.adviseApplicationWithTrail(TrackScreen.this, track, path);
							}
							
						}
						else
						{
							ApplicationAdviser.adviseApplicationWithTrail(TrackScreen.this, track, null);
						}
						
						
						
					}
					
					
				}
			});
		}
		else
			btnShare.setVisibility(View.GONE);

		
		AuthorIcon adIcon;
		
		// The boolean passed to iconFromUsername is false only for trails rated 3 or less whose
		// username is not "tracegps".
		if (track.getRating() <= 3 && !track.getUsername().equals("tracegps"))
			adIcon = AuthorIcon.iconFromUsername(track.getUsername(), false);
		else
			adIcon = AuthorIcon.iconFromUsername(track.getUsername(), true);
		
		sl.typeProgress = (ProgressBar)findViewById(R.id.track_imageprogress);
		adIcon.addListener(sl, new AuthorIconListener() {
			public void onImageAvailable(S.ElementsList slTemp,Drawable d) {
				
				slTemp.type.setImageDrawable(d);
				slTemp.typeProgress.setVisibility(ProgressBar.GONE);
				
			}
		});
		// The icon fetch starts after the listener is registered, so the finished drawable reaches
		// the header.
		runImageDownloadAsyncTask(adIcon);
		

		
		
		// Only positive trail ids start the minimap, elevation, marker and criteria loaders. For
		// id 0 or below the minimap section is hidden, and imgMinimap, imgElevation and their
		// spinners stay null.
		if (track.getTrailID() > 0)
		{
			imgMinimap = (ImageView)findViewById(R.id.imgMinimap);
			imgMinimap.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					
					// A long press shows the trail id; returning false leaves the event
					// unconsumed.
					Toast.makeText(TrackScreen.this, "ID: " + track.getTrailID(),Toast.LENGTH_LONG).show();
					
					return false;
				}
			});
			prgMinimap = (ProgressBar)findViewById(R.id.progressMinimap);
			imgElevation = (ImageView)findViewById(R.id.imgElevation);			
			prgElevation = (ProgressBar)findViewById(R.id.progressElevation);
			
			
			
			
			runMinimapDownloadAsyncTask();
			runElevationDownloadAsyncTask();
			runBaliseDownloadAsyncTask();
			runCriteriaDownloadAsyncTask();
		}		
		else 
		{
			
			TextView menuTxtMinimap = (TextView)findViewById(R.id.menuTxtMinimap);
			menuTxtMinimap.setVisibility(View.GONE);
			
			RelativeLayout rlMinimap = (RelativeLayout)findViewById(R.id.rlMinimap);
			rlMinimap.setVisibility(View.GONE);
		}
		
	
		
		// The switch has only a default branch, so this block runs for every activity type.
		switch (track.getActivity()) {
		default:
			// Calcul dénivelé
			if(track.getUphill() != -999999){
				sl.DeniPos.setText(track.getUphill()+" m");
			}
			else{
				sl.DeniPos.setText("N/A");
			}
			if(track.getDownhill() != -999999){
				sl.DeniNeg.setText(track.getDownhill()+" m");
			}
			else{
				sl.DeniNeg.setText("N/A");
			}

			// Calcul durée
			int hour,min;
			// getTime is in minutes. 135 gives 2 and 15, shown as "02:15"; 120 gives "02:00"; 0
			// gives "N/A". -30 gives hour 0 and min -30, also "N/A", and -60 or less leaves the
			// text as the layout set it.
			hour = track.getTime()/60;
			min = track.getTime()%60;

			NumberFormat format = DecimalFormat.getIntegerInstance();

			format.setMaximumIntegerDigits(2);
			format.setMinimumIntegerDigits(2);
			
			if (hour >= 0){
				if(min > 0)
					sl.duree.setText(format.format(hour)+":"+format.format(min));
				else if (min == 0 && hour > 0)
					sl.duree.setText(format.format(hour)+":"+format.format(min));
				else 
					sl.duree.setText("N/A");
			}
			//calcul distance
			double trackdistance = track.getDistance();
			// Distance is in metres. 12345 gives 12.345 km, shown with at most one fraction digit
			// as "12.3 Km" in the device locale. 1234567 gives 1234.567 km, which is at least 1000
			// and so is rounded to "1235 Km". 0 or less shows "N/A".
			if(trackdistance > 0.0){
				double trackdistancekm = trackdistance/1000;
				if(trackdistancekm < 1000){
					NumberFormat trackdistanceformat = DecimalFormat.getInstance();
					trackdistanceformat.setMaximumFractionDigits(1);
					sl.length.setText(trackdistanceformat.format(trackdistancekm) + " Km");
				}
				else{
					sl.length.setText(Math.round(trackdistancekm)  + " Km");
				}
			}
			else{
				sl.length.setText("N/A");
			}
					
			llComments = (LinearLayout)findViewById(R.id.llComments);
			wvComments = (WebView)findViewById(R.id.wvComments) ;
			prgComments = (ProgressBar)findViewById(R.id.prgComments);
			
			
			scrollTrail = (LockableScrollView)findViewById(R.id.scrollTrail);
			llBalise = (LinearLayout)findViewById(R.id.llBalise);
			imgBalise = (ImageView)findViewById(R.id.imgBalise);
			rlElevation = (RelativeLayout)findViewById(R.id.rlElevation);
			menuTxtCriterias = (TextView) findViewById(R.id.menuTxtCriterias);
			llCriteriasList = (LinearLayout) findViewById(R.id.llCriteriasList);
			menuTxtElevation = (TextView)findViewById(R.id.menuTxtElevation);
			hzScrollView = (HorizontalScrollView) findViewById(R.id.hzScrollView);
			// While a finger is down on the gallery, the outer scroll view is locked so that
			// vertical scrolling does not take over horizontal swipes; release unlocks it.
			// Returning false lets the gallery still scroll.
			hzScrollView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_UP)
					{
						scrollTrail.setScrollingEnabled(true);
					}
					else if (arg1.getAction() == MotionEvent.ACTION_DOWN)
					{
						scrollTrail.setScrollingEnabled(false);
					}
					
					return false;
				}
			});
			//Notation
			ratingBar = (RatingBar)findViewById(R.id.ratingBarIndic) ;
			ratingText = (TextView)findViewById(R.id.ratingText);
			btnGiveNotation = (Button)findViewById(R.id.btnGiveNotation);
			btnSeeNotations = (Button)findViewById(R.id.btnSeeNotations);
			
			// Ratings and comments need a positive trail id and the "rating_allowed" setting, true
			// by default; otherwise the whole rating block and the share heading are hidden.
			if (track.getTrailID()>0 && ApplicationSettingsManager.getBooleanForSetting("rating_allowed", true))
			{
				btnSeeNotations.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The comments page address is built from the trail id and loaded with
						// JavaScript on. The scroll to the bottom is posted so it runs after the
						// newly shown section is laid out.
						String url = "https://www.hikeportal.example/tours/mobilecomments-" + track.getTrailID() + ".html";
						
				        
				    

					     llComments.setVisibility(LinearLayout.VISIBLE);
					     
					     wvComments.getSettings().setJavaScriptEnabled(true);
				         wvComments.loadUrl(url);
				         scrollTrail.post(new Runnable() {
				             @Override
				             public void run() {
				            	 scrollTrail.fullScroll(View.FOCUS_DOWN);
				             }
				         });
				         // When the page finishes, the spinner is hidden. On a load error the web
				         // view and spinner are hidden and an error message is shown.
				         wvComments.setWebViewClient(new WebViewClient() {
				        	 public void onPageFinished(WebView view, String url) { 
				        		 prgComments.setVisibility(View.GONE);
				        	 }
				        	 
				        	 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				        		 //Handle the error
				        		 wvComments.setVisibility(View.GONE);
				        		 prgComments.setVisibility(View.GONE);
				        		 MessagesManager.showSimpleMessage(TrackScreen.this, getString(R.string.error_unable_get_comments));
				        		 super.onReceivedError(view, errorCode, description, failingUrl);
				        	 }

				         });
	
					}
				});
				
				btnGiveNotation.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					
					    showUserReviewDialog();
					}
				});
								
				// Fetches the vote count and average that fill the rating bar and its text.
				requestNotationsAsync();
			}
			else
			{
				// hide everything
				ratingBar.setVisibility(View.GONE);
				ratingText.setVisibility(View.GONE);			
				llComments.setVisibility(View.GONE);
				TextView menuTxtShare = (TextView)findViewById(R.id.menuTxtShare);
				menuTxtShare.setVisibility(View.GONE);
				btnGiveNotation.setVisibility(View.GONE);
				btnSeeNotations.setVisibility(View.GONE);
				LinearLayout llnotations = (LinearLayout)findViewById(R.id.llSeeGiveNotations);
				llnotations.setVisibility(View.GONE);
				
			}

			//Calcul distance entre le lieu de départ et l'utilisateur.
			getSharedPreferences("PrefFile",MODE_PRIVATE);
			GeoPoint loc = null;
			// Start coordinates and the reference location are stored in millionths of a degree,
			// so 45123456 becomes 45.123456. The distance in metres becomes km with at most one
			// fraction digit, so 5432.1 m gives "5.4 Km". With no reference location the text
			// stays "N/A".
			loc = ReferenceLocation.getReferenceLocation();
			String distanceFromGPS = "N/A";
			if(loc != null){
				float distance = GeoUtils.distanceBetween((double)track.getLat()/1000000.0,(double)track.getLon()/1000000.0,(double)loc.getLatitudeE6()/1000000.0,(double)loc.getLongitudeE6()/1000000.0);
				double distancekm = (double)distance/1000.0;
				NumberFormat distanceformat = DecimalFormat.getInstance();
				distanceformat.setMaximumFractionDigits(1);
				distanceFromGPS = distanceformat.format(distancekm) + " Km";
			}

			if(distanceFromGPS.equals("N/A"))
				sl.distance.setText("N/A");
			else {
				String strdistance = mContext.getString(R.string.proximity_a) + " " + distanceFromGPS;
				// Removes a "NOT_TRANSLATED " prefix that the proximity string may carry before
				// the distance is shown.
				strdistance = strdistance.replace("NOT_TRANSLATED ", "");
				sl.distance.setText(strdistance);
			}
			String difficulty;
			// Difficulty codes 0 to 4 map to the five level strings; any other code shows "N/A".
			switch(track.getDifficulty()){
			case(0): 
				difficulty = ""+getString(R.string.veryeasy); //Très facile
				break;
			case(1):
				difficulty = ""+getString(R.string.easy); //Facile
				break;
			case(2):
				difficulty = ""+getString(R.string.medium); //Moyennement difficile
				break;
			case(3):
				difficulty = ""+getString(R.string.difficult); //Difficile
				break;
			case(4):
				difficulty = ""+getString(R.string.verydifficult); //Très difficile
				break;
			default:
				difficulty = "N/A"; //Erreur!
				break;
			}
			sl.difficulty.setText(difficulty);

			//Show buttons depending on the source
			if (currentsource == SOURCE_ACCOUNT || currentsource == SOURCE_WEB)
			{
				// Web and account trails offer download-and-open, plus plain download except for
				// callers 142, 123 and 1010; the local-only buttons are hidden.
				if (showdownloadbutton)
					sl.btnDownload.setVisibility(View.VISIBLE);
				
				sl.btnDownloadAndOpen.setVisibility(View.VISIBLE);
				sl.btnDelete.setVisibility(View.GONE);
				sl.btnOpen.setVisibility(View.GONE);	
				sl.btnRename.setVisibility(View.GONE);
				sl.btnSend.setVisibility(View.GONE);
			}
			else
			{
				// Local trails offer open and delete, rename outside the isSityTour flavor, and
				// send only for negative track numbers.
				sl.btnDownload.setVisibility(View.GONE);
				sl.btnDownloadAndOpen.setVisibility(View.GONE);
				sl.btnDelete.setVisibility(View.VISIBLE);
				sl.btnOpen.setVisibility(View.VISIBLE);
				
				if (ApplicationSettingsManager.isSityTour())
				{
					sl.btnRename.setVisibility(View.GONE);
					sl.btnRename.setVisibility(View.GONE);
				}
				else
				{
					sl.btnRename.setVisibility(View.VISIBLE);
					sl.btnRename.setVisibility(View.VISIBLE);
				}
				
				if (tracknumber < 0)
					sl.btnSend.setVisibility(View.VISIBLE);
				else
					sl.btnSend.setVisibility(View.GONE);	
			}


			//Descriptif
			sl.trackname.setText(track.getName());
			// Description links are clickable and linkified unless the app identifier setting is
			// "grsentiers".
			if(!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("grsentiers"))
				sl.descr.setLinksClickable(true);
			String description_to_display = "";
			// Trails from "tracegps" get a fixed explanatory text after the optional title. Other
			// trails show only the title, and every description ends with the start point.
			if (track.getUsername().equals("tracegps"))
			{
				if (track.getTitle() != null && !track.getTitle().equals(""))
					description_to_display = track.getTitle() + "\n\n" + getString(R.string.desctracegps) + "\n\n";
				else
					description_to_display = getString(R.string.desctracegps) + "\n\n";
			}
			else
			{
				if (track.getTitle() != null && !track.getTitle().equals(""))
					description_to_display = track.getTitle() + "\n\n";
			}
			
			
			// Coordinates are shown with exactly four fraction digits: 45123456 gives 45.123456,
			// printed as "45.1235".
			NumberFormat nbrformat = DecimalFormat.getInstance();
			nbrformat.setMaximumFractionDigits(4);
			nbrformat.setMinimumFractionDigits(4);
			
			
			description_to_display += getString(R.string.start_point) + " : Lat : " + nbrformat.format(track.getLat() / 1000000.) + "° Lon : " + nbrformat.format(track.getLon() / 1000000.) + "°";
			sl.descr.setText(description_to_display);
			
			if(!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("grsentiers"))
				Linkify.addLinks(sl.descr, Linkify.ALL);

			//Rate
			if(track.getRating() >= 1)
				sl.star1.setImageResource(R.drawable.ic_starfull);
			// Each threshold fills one more star, so a rating of n fills the first n stars, 0
			// leaves all empty and values above 5 fill all five.
			if(track.getRating() >= 2)
				sl.star2.setImageResource(R.drawable.ic_starfull);
			if(track.getRating() >= 3)
				sl.star3.setImageResource(R.drawable.ic_starfull);
			if(track.getRating() >= 4)
				sl.star4.setImageResource(R.drawable.ic_starfull);
			if(track.getRating() >= 5)
				sl.star5.setImageResource(R.drawable.ic_starfull);
			// The medal is hidden below 3, shows the VIP image at exactly 3 and the gold image
			// above 3.
			if (track.getRating()<3) {
				sl.imgMedal.setVisibility(ImageView.GONE);
			}
			else if (track.getRating()==3) {
				sl.imgMedal.setVisibility(ImageView.VISIBLE);
				sl.imgMedal.setImageResource(R.drawable.quality_vip);
			}
			else if (track.getRating()>3) {
				sl.imgMedal.setVisibility(ImageView.VISIBLE);
				sl.imgMedal.setImageResource(R.drawable.quality_gold);
			}

			// The author line falls back from owner to username to "N/A", stepping on when the
			// value is an empty string.
			TextView txtauteur = (TextView)findViewById(R.id.trackspec_author);
				if (!track.getOwner().equals("")) 
					txtauteur.setText(getString(R.string.TrackscreenAuteur) + " " + track.getOwner());		
				else {
					if (!track.getUsername().equals(""))
						txtauteur.setText(getString(R.string.TrackscreenAuteur)  + " " + track.getUsername());	
					
					else
						txtauteur.setText(getString(R.string.TrackscreenAuteur)  + " N/A");	
				}
			
			// A stored "weigth" preference of exactly 4031 adds a toast with the trail id.
			if (PreferencesManager.getInstance().getIntForPreference("weigth", 70) == 4031)
			{
				Toast.makeText(this, "ID: " + track.getTrailID(), Toast.LENGTH_LONG).show();
			}

			break;
		
		}

	}
	
	/**
	 * Deletes any earlier preview.jpg, then downloads the link into it on a background thread with
	 * "&size=150" removed. Back on the UI thread, the trail is shared with that file when the
	 * download reports true, and without an image otherwise.
	 */
	protected void runFirstImageDownloadInBackground(final String path) {
		
		
		
		AsyncTask at = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				String filePath = StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"preview.jpg";
				File f = new File(filePath);
				f.delete();
				return HttpUtils.downloadFile(path.replace("&size=150", ""), filePath);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				
				
				boolean good = (Boolean) result;
				
				
				if (good)
				{
					String filePath = StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"preview.jpg";
					ApplicationAdviser.adviseApplicationWithTrail(TrackScreen.this, track, filePath );
				}
				else
				{
					ApplicationAdviser.adviseApplicationWithTrail(TrackScreen.this, track, null);
					
				}
				
			}
			
		};
		at.execute();
		
		
	}

	/**
	 * Loads the minimap: a local trail reads _minimap.png from its id folder, while web and
	 * account trails download it. The bitmap is kept in bitmapMinimap for onDestroy. When nothing
	 * loads, the spinner stays visible and the image stays empty.
	 */
	private void runMinimapDownloadAsyncTask() {

		AsyncTask asyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				
				BitmapDrawable drawable1 = null;
				
				if (currentsource == SOURCE_LOCAL)
				{
					File minimapFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + track.getTrailID () + File.separator +"_minimap.png");
					if (minimapFile.exists())
					{
						Bitmap b = BitmapFactory.decodeFile(minimapFile.getAbsolutePath());
						drawable1 = new BitmapDrawable(b);
						bitmapMinimap = b;
					}
				}
				else
				{
					byte[] imagebytes = HttpUtils.download("https://www.hikeportal.example/tours/minimap-" + track.getTrailID() + ".png");
					if(imagebytes != null){
						Bitmap b = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);
						drawable1 = new BitmapDrawable(b);	
						bitmapMinimap = b;
					}
				}
				
				return drawable1;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result != null){
					Drawable d = (Drawable) result;
					imgMinimap.setImageDrawable(d);
					
					prgMinimap.setVisibility(View.GONE);
				}
				
			}

		};
		asyncTask.execute();
		
	}
	
	/**
	 * Loads the elevation profile the same way, from _elevation.png or a 500 by 350 image
	 * requested from the server. Only a loaded image makes the heading and the section visible.
	 */
	private void runElevationDownloadAsyncTask() {

		AsyncTask asyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				
				BitmapDrawable drawable1 = null;
				if (currentsource == SOURCE_LOCAL)
				{
					File elevationFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + track.getTrailID () + File.separator +"_elevation.png");
					if (elevationFile.exists())
					{
						Bitmap b = BitmapFactory.decodeFile(elevationFile.getAbsolutePath());
						drawable1 = new BitmapDrawable(b);
						bitmapElevation = b;
					}
				}
				else
				{
					byte[] imagebytes = HttpUtils.download("https://www.hikeportal.example/FenvelinTrails/ProfileServlet?trailid=" + track.getTrailID() + "&width=500&height=350&source=google&lang=fr&out=image&lang=fr");
					if(imagebytes != null){
						Bitmap b = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);
						drawable1 = new BitmapDrawable(b);	
						bitmapElevation = b;
					}
				}
				
				return drawable1;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if(result != null){
					Drawable d = (Drawable) result;
					imgElevation.setImageDrawable(d);
					menuTxtElevation.setVisibility(View.VISIBLE);
					rlElevation.setVisibility(View.VISIBLE);
					prgElevation.setVisibility(View.GONE);
				}

				
				
			}
			
		};
		asyncTask.execute();
		
	}
	
	
	/**
	 * Loads criteria into the criterias field. Local trails deserialize _criterias.o from the id
	 * folder; others take them from the SityAPI trail details. A missing file or any failure
	 * returns null, and a remote failure leaves criterias as it was.
	 */
	private void runCriteriaDownloadAsyncTask()
	{
		AsyncTask asyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				Object toret = null;
				if (currentsource == SOURCE_LOCAL)
				{
					try
					{
						File criteriasFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + track.getTrailID () + File.separator +"_criterias.o");

						if (!criteriasFile.exists())
							return null;

						FileInputStream fis = new FileInputStream(criteriasFile);
						ObjectInputStream ois = new ObjectInputStream(fis);

						// The file must hold a serialized Collection of CriteriaPlaces; any other
						// content ends in the catch, which clears criterias.
						criterias = (Collection<CriteriaPlaces>) ois.readObject();
					ois.close();
					}
					catch(Exception e)
					{
						criterias = null;
						e.printStackTrace();
					}
					toret = criterias; 

				}
				else
				{
					SityAPITrailDetails trailDetails;
					try {
						
						
						trailDetails = SityAPI.getTrailDetails(track.getTrailID());
						criterias = trailDetails.getSitData().getCriteriaPlacesCollection();
						
						toret = criterias; 
						
					} catch (Exception e) {
						
					}

				}
				return toret;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// The closure check runs first and returns at once on null; after it, the criteria
				// list is shown only when something was loaded.
				doHunteringLogicComputation(criterias);
				if(result == null){

					menuTxtCriterias.setVisibility(View.GONE);
					llCriteriasList.setVisibility(View.GONE);
				}
				else 
				{
					menuTxtCriterias.setVisibility(View.VISIBLE);
					llCriteriasList.setVisibility(View.VISIBLE);
					
					handleCriterias();
				}
			}
		};
		asyncTask.execute();
	}
	
	/**
	 * Looks for the "periodes_fermeture" criterion and compares its dates with now to drive the
	 * warning banner; other criteria are skipped.
	 */
	private void doHunteringLogicComputation(Collection<CriteriaPlaces> crits)
	{
		if (crits == null)
			return;
		
		for(CriteriaPlaces criteria :  crits)
		{
			if (criteria.getCriteria().getAliasCriteria().equals("periodes_fermeture") )
			{
				ArrayList<Date> dates = new ArrayList<Date>();
				
				Collection<CriteriaMultipleValues> coll = criteria.getCriteriaMultipleValuesCollection();
				for (CriteriaMultipleValues el : coll)
				{
					if (el.getValueDate() != null)
						dates.add(el.getValueDate());
				}
				
				Date currentDate = new Date();
				int state = 0; //0==>nothing, 1==>Warning 7days, 2==>> Forbid
				Date nearDate = null; //date of the forbidding period (if there's none it won't be used!)
				for (Date d : dates)
				{
					// The day count truncates toward zero. A date 3.5 days ahead gives 3, which
					// only warns; 10 hours ahead gives 0, which forbids access. 10 hours in the
					// past also gives 0, so dates less than a day old still forbid. Dates 7 or
					// more days ahead, or a day or more past, are ignored.
					long td = d.getTime() - currentDate.getTime();
					int days = (int) (td / (1000 * 60 * 60 * 24));
					
					if (days < 1 && days >= 0)
					{
						// The strongest state over all dates wins, and nearDate keeps the first
						// forbidding date in collection order for the message.
						state = Math.max(state, 2);
						if (nearDate == null) nearDate = d;
					}
					else if (days >= 1 && days < 7)
					{
						state = Math.max(state, 1);
					}
				}
			
				WarningView wv = (WarningView) findViewById(R.id.warningView);
				// State 0 hides the banner, 1 shows a warning, and 2 shows an error with the date,
				// written year-first for English and day-first otherwise.
				if (state == 0)
				{
					GLog.d("TrackScreen", "Nothing to do, that's OKAY!");
					wv.setVisibility(View.GONE);
				}
				else if (state == 1)
				{
					GLog.d("TrackScreen", "Closing in 7 days or lower, WARNING!");
					
					wv.setType(WarningView.WarningType.Warning);
					wv.setMessage(getString(R.string.hunter_forbid_soon)+" ("+getString(R.string.WordHuntering)+")");
					wv.setVisibility(View.VISIBLE);
				}
				else if (state == 2)
				{
					GLog.d("TrackScreen", "Closing in less than 1 day, FORBIDDEN ACCESS!");
					
					String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
					String dateString;
					
					wv.setType(WarningView.WarningType.Error);
					
					if (lang.equals("en"))
						dateString = DateUtils.formatDate(nearDate, "yyyy/MM/dd");
					else
						dateString = DateUtils.formatDate(nearDate, "dd/MM/yyyy");
					
					wv.setMessage(getString(R.string.hunter_forbid)+" "+dateString+" ("+getString(R.string.WordHuntering)+")");
					wv.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Loads the trail marker image. A local trail reads _balise.png; a remote trail downloads it
	 * only when its details carry a non-zero balise value. A failed decode is turned into an
	 * exception, so the result is null and the section is hidden.
	 */
	private void runBaliseDownloadAsyncTask()
	{
		AsyncTask asyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				
				Object toreturn = null;
				BitmapDrawable drawable1 = null;
				if (currentsource == SOURCE_LOCAL)
				{
					try
					{
						File baliseFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + track.getTrailID () + File.separator +"_balise.png");

						if (!baliseFile.exists())
							return null;
						else
						{
							
							Bitmap b = BitmapFactory.decodeFile(baliseFile.getAbsolutePath());
							drawable1 = new BitmapDrawable(b);
							bitmapBalise = b;
							
							if (bitmapBalise == null)
								throw new Exception("bitmapBalise is null");
						}
					}
					catch(Exception e)
					{						
							drawable1 = null;
					}
					
					toreturn= drawable1;
				}
				else{
					SityAPITrailDetails trailDetails;

					try {

						trailDetails = SityAPI.getTrailDetails(track.getTrailID());
						if (trailDetails.getTrailDetails().getBalise() != null && trailDetails.getTrailDetails().getBalise().intValue() != 0)
						{
							byte[] imagebytes = HttpUtils.download("https://www.hikeportal.example/FenvelinWS/DownloadMedia.ashx?TrailID=" +track.getTrailID()+"&Media=balise.png");
							if(imagebytes == null)
								return null;
							Bitmap b = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);
							drawable1 = new BitmapDrawable(b);	
							bitmapBalise = b;

							if (bitmapBalise == null)
								throw new Exception("bitmapBalise is null");
							
							
							toreturn=drawable1;
							
						}

					} catch (Exception e) {
						toreturn=null;
					}
				}
				
				return toreturn;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result == null){
					llBalise.setVisibility(View.GONE);
				}
				else {
					llBalise.setVisibility(View.VISIBLE);
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Marking the bitmap as low density makes the drawable scale it up on denser
					// screens; at 240 dpi it is drawn twice as large.
					bitmapBalise.setDensity(DisplayMetrics.DENSITY_LOW);
					imgBalise.setImageBitmap(bitmapBalise);

				}
			}

		};
		asyncTask.execute();
	}
	

	/**
	 * Runs the author icon's download off the UI thread. The result is a dummy; the drawable
	 * reaches the header through the listener registered in showTrackScreen.
	 */
	private void runImageDownloadAsyncTask(AuthorIcon ai){

		AsyncTask asyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				AuthorIcon a = (AuthorIcon)arg0[0];
				a.startProcessDownload();
				return new Object();
			}

			@Override
			protected void onPostExecute(Object result) {


			}

		};
		asyncTask.execute(ai);

	}

	/**
	 * Expects "count;average" text, so "12;3.75" gives 12 votes and 3.75. The Message only carries
	 * the two values. Any network or parse error gives null, which shows red error text.
	 */
	private void requestNotationsAsync()
	{
		final String url = "https://www.hikeportal.example/tours/RatingInfo/?action=getRatingInfo&trail_id="+track.getTrailID();
		AsyncTask asyncTask = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {
				
				Message message;
				try
				{
					String response = HttpUtils.getStringFromURL(url);
					
					String[] splited  = response.split(";");
					String amountVotes = splited[0];
					String notation = splited[1];
					
					 message = new Message();
					 message.arg1 = Integer.parseInt(amountVotes);
					 message.obj = Float.parseFloat(notation);
					
					
				}
				catch(Exception e)
				{
					message = null;
				}
				return message;
				
			}
			
			@Override
			protected void onPostExecute(Object result) {

				Message m = (Message) result;
				if (m == null)
				{
					ratingText.setText(getString(R.string.error_trail_notations));
					ratingText.setTextColor(Color.RED);
				}
				else
				{
					// With at least one vote, the bar shows the average and the text shows the
					// count and the average with at most one fraction digit, 3.75 printing as
					// "3.8". Zero votes show grey text asking for more votes.
					if (m.arg1 >= 1)
					{
						DecimalFormat df = new DecimalFormat();
						df.setMaximumFractionDigits(1);
						df.setMinimumFractionDigits(0);
						String dec = df.format((Float)m.obj);
						
						ratingBar.setRating((Float) m.obj);
						ratingText.setText(getString(R.string.trail_amount_votes, m.arg1, dec));
					}
					else
					{
						ratingText.setText(getString(R.string.trail_need_more_votes));
						ratingText.setTextColor(Color.DKGRAY);
					}
				}
				
				
			}
			
		};
		asyncTask.execute();
		
		
	}
	
	/**
	 * Starts a download once any QR transaction is settled. A transaction id of -1 means none is
	 * recorded for this trail; with a QR serial the server is asked for an existing one, which is
	 * recorded locally if found. If there is still none, the serial's remaining uses decide: 0
	 * refuses, otherwise the user confirms, a transaction is created and recorded, and the method
	 * calls itself, now reaching the download branch.
	 */
	private void launchTrackDownload(boolean gotomap)
	{
		boolean needgotomap = gotomap;
		int id_transaction = TrailsTransactionsManager.getTransactionIDForTrail(tracknumber);
		
		
		if (id_transaction == -1 && !serialqr.equals(""))
		{
			//Ok it's a QR code
			GLog.i("sity-action", "checking existing transaction on the server for trail " + tracknumber);
			try {
				QRScanning scanning = SityAPI.checkExistingTransaction(tracknumber);
				if(scanning == null)
				{
					GLog.i("sity-action", "no existing transaction found on the server");
				}
				else
				{
					id_transaction = scanning.getIdTransactionScan();
					GLog.i("sity-action", "existing transaction found on the server - ID transaction = " + id_transaction);
					GLog.i("sity-action", "recording transaction in database");
					TrailsTransactionsManager.addTransaction(tracknumber, id_transaction);
					GLog.i("sity-action", "transaction recorded");
					
				}
			} catch (Exception e1) {
				MessagesManager.showSimpleMessage(this, R.string.sityapi_error_obtaining_qrcode_info);
				// A failed server query stops the flow with a message, and nothing is downloaded.
				return;	
			}
				
		
		}
		if(id_transaction == -1 && !serialqr.equals(""))
		{		
				//Ok we have a SityAPI scanned trail
				//ask confirmation to user
				int timesleft;
				try {
					GLog.i("sity-action", "getting times left");
					timesleft = SityAPI.getTimesLeft(serialqr, tracknumber);
					GLog.i("sity-action", "times left = " + timesleft);
				} catch (Exception e) {
					MessagesManager.showSimpleMessage(this, R.string.sityapi_error_obtaining_qrcode_info);
					return;
				}
				
				if (timesleft == 0)
				{
					MessagesManager.showSimpleMessage(this, R.string.sityapi_error_qr_already_used);
				}
				else
				{				
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(String.format(getString(R.string.sityapi_question_init_transaction), timesleft));
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
							try {
								
								GLog.i("sity-action", "initiating transaction");
								int new_id_transaction = SityAPI.initiateTransactionAndGetTransactionID(serialqr, tracknumber);
								GLog.i("sity-action", "transaction ID = " + new_id_transaction);
								TrailsTransactionsManager.addTransaction(tracknumber, new_id_transaction);
								
								launchTrackDownload(needgotomap); //we restart ...					
								return;
						
								
							} catch (Exception e) {
								MessagesManager.showSimpleMessage(mContext, R.string.sityapi_error_initiating_transaction);
								return;
							}
						}
					});

				
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					AlertDialog confirm = builder.create();
					confirm.show();
				}
	
			
			
			
		}
		else
		{
			// With a transaction already recorded, or without a QR serial, a non-cancelable
			// progress dialog is shown and downloadTrack(false) runs once on the timer thread.
			FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
			if(conn.isConnectionEnabled()){
				gotomapaftertrackdownload = gotomap; 
				dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.downloadTrail));
				dialog.show();

				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask(){
					public void run()
					{
						downloadTrack(false);
					}
				}, 0, 1000);
			}
			else{
				MessagesManager.showSimpleMessage(this,R.string.no_Wifi_Download_Trail);
			}
		}
		
	}
	
	
	/**
	 * Same as the download branch of launchTrackDownload, but skips every transaction check and
	 * passes true, so downloadTrack fetches again even when the trail is already in the local
	 * list.
	 */
	private void forceLaunchTrackDownload(boolean gotomap)
	{
		FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
		if(conn.isConnectionEnabled()){
			gotomapaftertrackdownload = gotomap; 
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.downloadTrail));
			dialog.show();

			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask(){
				public void run()
				{
					downloadTrack(true);
				}
			}, 0, 1000);
		}
		else{
			MessagesManager.showSimpleMessage(this,R.string.no_Wifi_Download_Trail);
		}
	}
	

	/**
	 * Click dispatcher for the detail buttons, matched by view id.
	 */
	public void ClickHandler(View v){
		switch(v.getId()){
		case R.id.btnDownloadAndOpen:
			launchTrackDownload(true);
			break;
		case R.id.btnDownload:
			launchTrackDownload(false);
			break;
		case R.id.btnDelete:
			// removeTrack only shows its confirmation dialog and returns, so this toast is hidden
			// again right away.
			MessagesManager.showToastMessage(this, R.string.deleteTrailToast);
			removeTrack();
			MessagesManager.hideLastToastMessage();
			break;
		case R.id.btnOpen:
			MessagesManager.showToastMessage(this, R.string.loadTrail);
			// Open is shown only for local trails, so downloadTrack skips the fetch and goes
			// straight to the checks; no progress dialog is created here.
			gotomapaftertrackdownload = true; 
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					downloadTrack(false);
				}
			}, 0, 1000);
			break;
		case R.id.btnRename:
			renameTrack();
			break;
		case R.id.btnSend:
			// A trail already marked as sent is sent again only after the user confirms.
			if (SentTrailsManager.isTrailSent(tracknumber))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.warning_trail_already_sent);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendTrack();
					}
				});
				builder.setNegativeButton(R.string.no, null);
				builder.show();
			}
			else
				sendTrack();
			break;
		}
	}

	/**
	 * Sending needs the "registered" flag; without it the screen closes with result 105. Otherwise
	 * a dialog offers private (status 1) or public (status 3) sending.
	 */
	private void sendTrack(){
		SharedPreferences settings = getSharedPreferences("PrefFile",MODE_PRIVATE);
		boolean isLoggedIn = settings.getBoolean("registered", false);

		if(!isLoggedIn){
			Toast.makeText(this, R.string.not_logged_in, Toast.LENGTH_LONG).show();
			setResult(105);
			finish();						
		}
		else{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			LinearLayout ll = new LinearLayout(this);
			ScrollView sv = new ScrollView(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView textview = new TextView(this);
			textview.setText(R.string.choose_status_send);
			textview.setTextColor(Color.WHITE);
			textview.setTextSize(20);
			ll.addView(textview);

			Button button = new Button(this);
			button.setText(R.string.status_private);
			button.setTextSize(20);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendCurrentTrack(1); //prive
					sendDialog.dismiss();
				}
			});
			ll.addView(button);

			Button button1 = new Button(this);
			button1.setText(R.string.status_public);
			button1.setTextSize(20);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendCurrentTrack(3); //public
					sendDialog.dismiss();
				}
			});
			ll.addView(button1);

			sv.addView(ll);
			dialog.setView(sv);

			
			dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			sendDialog = dialog.create();
			sendDialog.show();
		}
	}
	
	/**
	 * The status goes into a field because StartSendingCurrentTrack reads it on the timer thread;
	 * the wait toast stays until that method hides it.
	 */
	private void sendCurrentTrack(int status)
	{
		currenttrackstatus = status;
		MessagesManager.showToastMessage(this, R.string.please_wait, false);
		timersendtrack = new Timer();
		timersendtrack.scheduleAtFixedRate(new TimerTask(){
			public void run()
			{
				StartSendingCurrentTrack();
			}
		}, 0, 1000);
		
		sendDialog.dismiss();
	
	}
	
	/**
	 * Runs on the timer thread and cancels the timer first, so it runs once. It sends the GPX file
	 * of tracknumber with the track's activity, difficulty, name and chosen status. The outcome is
	 * posted to handler, because toasts and dialogs need the UI thread; a failure counts as a send
	 * error when a connection exists, and as no connection otherwise.
	 */
	private void StartSendingCurrentTrack(){
		timersendtrack.cancel();
		timersendtrack = null;
		
				
		String filepath = GPXUtils.getGPXTrackPathForID(tracknumber);
		File gpxfile = new File(filepath);
		
		TrackRecorder.getInstance().setLocalTrailID(tracknumber);
		boolean succeeded = (TrackRecorder.getInstance().SendTrail(gpxfile, track.getActivity(), track.getDifficulty(), currenttrackstatus, track.getName()));
		MessagesManager.hideLastToastMessage();
		
		if(succeeded){
			handler.sendEmptyMessage(SEND_SUCCESS);
		}
		else{
			if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
				handler.sendEmptyMessage(WARN_TRAIL_SEND_ERROR);
			else
				handler.sendEmptyMessage(WARN_TRAIL_SEND_NOCONNECTION);
		}
	}

	/**
	 * Runs on a timer thread. Remote trails not yet in the local list are fetched, and so is any
	 * trail when forceDownload is true: the GPX file, its conversion to the stored object, the
	 * features, then registration in locallist.o. Media integrity and server updates are checked
	 * next, and the outcome picks one message or finalizeDownload.
	 */
	private void downloadTrack(boolean forceDownload){
		if(timer != null)
			timer.cancel();

		boolean downloadsucceeded = true;
		boolean integritysucceeded = true;

		// Reads as (remote and not stored) or forced, because && binds tighter than ||.
		if(((currentsource == SOURCE_WEB) || (currentsource == SOURCE_ACCOUNT)) && !exists() || forceDownload)
		{
			try{
			
				AnalyticsTracker.instance().addEvent("TRAILS", "DOWNLOAD_TRAIL");
				
				fd.downloadTrack(getApplicationContext(),track);
				GPXUtils.ConvertGPXToObject(tracknumber);
				fd.downloadTrackFeatures(track);
				registerTrack();
			}catch (Exception e) {	
				e.printStackTrace();
				downloadsucceeded = false;
			}	
		}
		
		//Check integrity of the track
		try{
			GPXObject obj;
			obj = GPXUtils.retreiveObject(tracknumber);
			// Negative track numbers skip the media check. Failing to load the stored object marks
			// both the download and the integrity check as failed.
			if (!checkTrackIntegrity(obj) && tracknumber >= 0)
			{
				GLog.v("CheckTrailIntegrity", "Integrity test returns FALSE!");
				integritysucceeded = false;
			}
			
			
		}catch(Exception e){
			downloadsucceeded = false;
			integritysucceeded = false;
		}
		boolean updateAvailable = false;
		
		// A server date, parsed as "dd/MM/yyyy HH:mm", that is later than the last change of
		// <trailID>.xml signals an update. A missing file, unparsable text or network error leaves
		// updateAvailable false.
		try{
			//Check for update?
			String result = HttpUtils.getStringFromURL("https://services.hikeportal.example/FenvelinWS/TrailDetails.ashx?action=getModifDate&TrailID="+tracknumber);
			SimpleDateFormat parserSDF=new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Date webDate = parserSDF.parse(result);
			File f = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + track.getTrailID()+".xml");
			
			if (!f.exists())
			{
				throw new Exception("File doesn't exists!");
			}
			
			Date fileDate = new Date(f.lastModified());
			
			
			if (webDate.after(fileDate))
			{
				updateAvailable = true;
			}
			else
				updateAvailable = false;
		}
		catch(Exception e)
		{
			//Ignore silently
		
			
		}
		
		if(dialog != null)
			dialog.dismiss();
		
			// Outcomes are taken in this order: an integrity failure after a successful download,
			// then an available update, then success. Success completes any recorded transaction
			// and finalizes. A failed download on its own reports the trail as unavailable.
			if(downloadsucceeded && !integritysucceeded)
			{
				handler.sendEmptyMessage(WARN_TRAIL_INTEGRITY_FAIL);
			}
			else if (updateAvailable)
			{
				handler.sendEmptyMessage(WARN_TRAIL_UPDATE_AVAILABLE);
			}
			else if(downloadsucceeded && integritysucceeded){
				
				int id_transaction = TrailsTransactionsManager.getTransactionIDForTrail(tracknumber);
				if (id_transaction != -1)
				{
					GLog.i("sity-action", "completing transaction id_transaction=" + id_transaction + " for trail " + tracknumber);
					SityAPI.completeTransactionSimple(tracknumber, id_transaction);
				}
				
				finalizeDownload();
			}
			else if(!downloadsucceeded){
				handler.sendEmptyMessage(WARN_TRAIL_UNAVAILABLE);	
			}
		
	}
	
	/**
	 * Shown through handler on the UI thread and not cancelable, so the user must choose. Online,
	 * Redownload forces a fresh download that keeps the open-or-return choice; No, and the offline
	 * OK, finalize with the files as they are.
	 */
	private void askQuestionForIntegrity(){
		if (FenvelinConnectivityManager.getInstance().isConnectionEnabled())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.TitleCorruptedTrail);
			builder.setMessage(R.string.MessageCorruptedTrail);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.WordRedownload, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					forceLaunchTrackDownload(gotomapaftertrackdownload);
				}
			});
			builder.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finalizeDownload();
				}
			});
			builder.create().show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.TitleCorruptedTrail);
			builder.setMessage(R.string.MessageCorruptedTrailNoConnection);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finalizeDownload();
				}
			});
			builder.create().show();
		}

	}
	
	/**
	 * Yes forces a fresh download that keeps the same open-or-return choice; No finalizes with the
	 * stored copy.
	 */
	private void askQuestionForUpdate(){
		
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.TitleTrailUpdate);
			builder.setMessage(R.string.MessageTrailUpdate);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					forceLaunchTrackDownload(gotomapaftertrackdownload);
				}
			});
			builder.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finalizeDownload();
				}
			});
			builder.create().show();
		

	}
	
	
	
	/**
	 * Ends a download or open. To open the trail, it sets S.needCadrageRando and
	 * S.askDownloadTrailMaps, stores tracknumber as "selectedTrack", asks the bound service to
	 * refresh the current track, clears POI status and closes toward the map with result 100.
	 * Otherwise it returns to the caller with trail_download_done true.
	 */
	private void finalizeDownload(){
		if(dialog != null)
			dialog.dismiss();
		
		if(gotomapaftertrackdownload){
			
			AnalyticsTracker.instance().addEvent("TRAILS", "OPEN_TRAIL");
			
			S.needCadrageRando = true;
			S.askDownloadTrailMaps = true;
			SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("selectedTrack",tracknumber);
			editor.commit();
			//refresh track;
			QuataDorService se = (QuataDorService)ServiceRunner.getInstance().getBinder().getService();
			if (se != null)
				se.getAlarmInterface().refreshCurrentTrack();
		
			TrailLayer.clearPOIStatus();
			showMapScreen();
		}
		else{
			backToPreviousScreen(true);
		}
	}
	
	/**
	 * True when tracknumber is listed in locallist.o. A missing file gives false, and a read
	 * failure leaves an empty list, which also gives false.
	 */
	private boolean exists(){
		File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"locallist.o");
		Tracks tracks = new Tracks();
		try {
			if (!file.exists()){
				return false;
			}
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			tracks = (Tracks)ois.readObject();
			ois.close();
		} catch (Exception e) {				
			e.printStackTrace();
		}

		if(tracks.getTrackById(tracknumber)!=null)
			return true;
		else
			return false;
	}

	/**
	 * Adds track to locallist.o unless its id is already listed, so repeated downloads add no
	 * duplicates. A missing file is created, then written with a fresh list; a failed read returns
	 * before writing, leaving the existing file untouched.
	 */
	private void registerTrack(){

		File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"locallist.o");
		Tracks tracks = new Tracks();
		try {
			if (!file.exists()){
				file.createNewFile();
			}
			else
			{
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
				tracks = (Tracks)ois.readObject();
				ois.close();
			}
		} catch (Exception e) {				
			e.printStackTrace();
			return;
		}

		try {
			if(tracks.getTrackById(tracknumber)==null){
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
				tracks.addTrack(track);
				oos.writeObject(tracks);
				oos.close();				
			}
		}catch (Exception e) {				
			e.printStackTrace();
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves through backToPreviousScreen, which sets the result and finishes; the event
		// is still passed on to the superclass.
		if(keyCode==android.view.KeyEvent.KEYCODE_BACK)
			backToPreviousScreen(false);

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets the result for the caller and finishes. Callers 142 and 123 get 147 in the isSityTour
	 * flavor, and 100 with the map menu selected otherwise; caller 100 gets 100. Every other
	 * caller, 1010 and the default 200 included, gets its own code back with list offset, order
	 * and the download flag.
	 */
	private void backToPreviousScreen(boolean traildownloaddone){
		Intent data = new Intent();
        data.setAction("com.fenvelin.KILL_BROADCAST");
        sendBroadcast(data);
		
		if(from == 142 || from == 123){
			if (ApplicationSettingsManager.isSityTour())
				setResult(147);
			else
			{
				S.setCurrentMenu("Carte", false);
				setResult(100);
			}
		}
		else if(from==100){
			S.setCurrentMenu("Carte", false);
			setResult(100);
		}
		else{
			Intent it = new Intent();
			it.putExtra("listViewOffset", mListViewOffset);
			it.putExtra("order", mOrder);
			it.putExtra("trail_download_done", traildownloaddone);
			setResult(from,it);
		}
		finish();
	}

	/**
	 * Selects the map menu and closes with result 100.
	 */
	private void showMapScreen(){
		S.setCurrentMenu("Carte", false);
		setResult(100);
		finish();
	}

	/**
	 * The "Menu" item exists only in the isSityTour flavor, and the share item only when sharing
	 * is allowed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ApplicationSettingsManager.isSityTour())
			menu.add("Menu").setIcon(R.drawable.ic_bar_home);
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true))
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toret = true;
		
		// Items are told apart by their titles, so the titles must stay distinct; the share item
		// also falls through to the superclass.
		if(item.getTitle().equals(getString(R.string.map))){
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();
			return true;
		}
		if(item.getTitle().equals("Menu")){
			setResult(147);
			finish();
			return true;
		}
		if(item.getTitle().equals(getString(R.string.help))){
			ApplicationHelpGuide.showHelp(this);
			return true;
		}
		if(item.getTitle().equals(getString(R.string.advise_application)))
		{
			ApplicationAdviser.adviseApplication(this);
		}
		toret = super.onOptionsItemSelected(item);

		return toret;
	}

	boolean isRemove = false;
	/**
	 * After confirmation, clears the sent flag. If this trail is the selected one, it resets
	 * "selectedTrack" to 0 and clears its map points. It then removes the entry from locallist.o,
	 * deletes <n>.o, <n>.xml and the files directly inside folder <n>, and goes back. A missing
	 * index file, or a trail that is not listed, keeps the screen open.
	 */
	public void removeTrack(){		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.deleteTrailTitle);
		alert.setMessage(R.string.deleteTrail);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Supprimé le parcours s'il n'est encore supprimé
				
				SentTrailsManager.setTrailSent(tracknumber,false);
				
				SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);
								
				if (settings.getInt("selectedTrack", 0) ==  tracknumber)
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("selectedTrack",0);
					editor.commit();
					
					//refresh track;
					QuataDorService se = (QuataDorService)ServiceRunner.getInstance().getService();
					if (se != null)
						se.getAlarmInterface().refreshCurrentTrack();
				
					TrailLayer.clearPOIStatus();
					
					//delete points already registered on the DB
					ProjectionLocationManager.getInstanceForPhoneAndTablet().removeAllTrailPoints();
					RoadBookManager.getInstance().clearTrailPoints();
					
				}
				
				
				
				
				File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"locallist.o");
				Tracks tracks = new Tracks();
				try {
					if (!file.exists()){
						return;
					}
					ObjectInputStream ois;
					ois = new ObjectInputStream(new FileInputStream(file));
					tracks = (Tracks)ois.readObject();
					ois.close();
				} catch (Exception e) {			
					e.printStackTrace();
				}
				if(tracks.getTrackById(tracknumber)==null){
					isRemove = false;
				}
				else{
					try {
						tracks.removeTrack(tracknumber);
						ObjectOutputStream oos;
						oos = new ObjectOutputStream(new FileOutputStream(file));
						oos.writeObject(tracks);
						oos.close();	
						File obj = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+tracknumber+".o");
						if(obj.exists()){
							obj.delete();
						}	
						File obj1 = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+tracknumber+".xml");
						if(obj1.exists()){
							obj1.delete();
						}	
						File file1 = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+tracknumber);
						if(file1.exists()){
							File[] listFile = file1.listFiles();
							// The direct files are deleted before the folder itself, since a
							// folder must be empty to be deleted.
							for(int j=0;j<listFile.length;j++){
								listFile[j].delete();
							}
							file1.delete();
						}		
						
						
						backToPreviousScreen(false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
		alert.setNegativeButton(R.string.btnRetour, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isRemove = false;
			}
		});
		alert.show();
	}

	/**
	 * Asks for a new name; an empty answer reopens the dialog. The name is written into
	 * locallist.o, and showTrackScreen rebuilds the page, re-reading the trail and restarting
	 * every loader.
	 */
	public void renameTrack(){		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.renameTrailTitle);
		alert.setMessage(R.string.renameTrail);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(R.string.btnRenameTrail, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString();
				if(name.equals(""))
					renameTrack();
				else{			
					File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"locallist.o");
					Tracks tracks = new Tracks();
					try {
						if (!file.exists()){
							return;
						}
						ObjectInputStream ois;
						ois = new ObjectInputStream(new FileInputStream(file));
						tracks = (Tracks)ois.readObject();
						ois.close();
					} catch (Exception e) {			
						e.printStackTrace();
					}
				
					if(tracks.getTrackById(tracknumber)!=null){
						try {
							tracks.renameTrack(tracknumber,name);
							ObjectOutputStream oos;
							oos = new ObjectOutputStream(new FileOutputStream(file));
							oos.writeObject(tracks);
							oos.close();

							showTrackScreen();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		});
		alert.setNegativeButton(R.string.btnRetour,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.show();
	}

	@Override
	protected void onDestroy() {
		// Cleared first so that handler ignores messages from threads that are still running.
		mContext = null;
		
		if (MessagesManager.lasttoastalertdialog != null)
		{
			MessagesManager.lasttoastalertdialog.dismiss();
		}
		
		// Bitmaps are recycled only when iwf exists, which is when showTrackScreen got past the
		// missing-trail and flavor checks.
		if(iwf != null){
			iwf.clearBitmaps();
			
			if (bitmapMinimap != null)
			{
				bitmapMinimap.recycle();
				bitmapMinimap = null;
				System.gc();
			}
			
			if (bitmapElevation != null)
			{
				bitmapElevation.recycle();
				bitmapElevation = null;
				System.gc();
			}
			
			if (bitmapBalise != null)
			{
				bitmapBalise.recycle();
				bitmapBalise = null;
				System.gc();
			}

		}
		
		super.onDestroy();
	}
	
	/**
	 * Needs an account; without one, the account offer is shown instead. The review layout is
	 * wrapped in a ScrollView and uses its own submit and cancel buttons, which close
	 * userReviewDialog.
	 */
	private void showUserReviewDialog() {
		
		if (!OfferSityAccountChecker.getInstance().checkHasSityAccount())
		{
			OfferSityAccountChecker.getInstance().makeOffer(this);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(TrackScreen.this);
		LayoutInflater inflater = (LayoutInflater)
				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		View layout1 = inflater.inflate(R.layout.userreview, null);
		
		
		ScrollView scrollview = new ScrollView(TrackScreen.this);
		scrollview.addView(layout1);
		builder.setView(scrollview);
		
		ratingBarReview = (RatingBar)layout1.findViewById(R.id.ratingBarReview);
		etCommentReview = (EditText)layout1.findViewById(R.id.etCommentReview);
		Button bSubmitReview = (Button)layout1.findViewById(R.id.bSubmitReview);
		bSubmitReview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitReview();
				
			}
		});
		
		Button bCancelReview = (Button)layout1.findViewById(R.id.bCancelReview);
		bCancelReview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelReview();
				
			}
		});
		
		userReviewDialog = builder.create();
		userReviewDialog.show();
	}

	private void submitReview() {
		int trailid = track.getTrailID();
		String comment = etCommentReview.getText().toString();
		// The bar value is truncated to a whole number, so 3.5 stars gives 3.
		int rating = (int) ratingBarReview.getRating();
		
		try
		{
			// The review is stored first. Any exception in this block shows an invalid-characters
			// message and leaves the dialog open. Sending then runs on its own named thread so the
			// UI does not wait.
			UserReviews.addReview(trailid, rating, comment);
			
			// If the reviewed id equals the "selectedTrack" preference (-1 when unset), the active
			// trail is marked as already reviewed.
			int openedTrailID = FenvelinApplication.getPreferences().getInt("selectedTrack", -1); //on charge le parcours lancer par le menu

			if(trailid == openedTrailID) {
				UserReviews.setActiveTrailAlreadyReviewed(true);
			}
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					UserReviews.sendReviews();
				}
			}, "thread_send_instant_reviews");
			t.start();
			
			Toast.makeText(mContext, R.string.review_submitted, Toast.LENGTH_LONG).show();
			userReviewDialog.dismiss();
		}
		catch(Exception e1)
		{
			MessagesManager.showSimpleMessage(mContext, R.string.error_invalid_characters);
			return;
		}
	

	}
	
	
	private void cancelReview() {
		userReviewDialog.dismiss();
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// In the isSityTour flavor, sending the app to the background from this screen triggers
		// the GPS-inactive notification.
		if (AndroidUtils.isApplicationSentToBackground(this) && ApplicationSettingsManager.isSityTour())
		{
			FenvelinNotificationManager.firstNotifyGPSInactive();
		}
		
	}
	
	/**
	 * Each media URL of the object is treated as a local path. A missing or empty file fails the
	 * check, and an object with no media passes.
	 */
	private boolean checkTrackIntegrity(GPXObject obj)
	{
		Vector<String> mediasURL = obj.getAllMediasUrls();

		for(int i=0;i<mediasURL.size();i++){
			GLog.v("CheckTrailIntegrity", mediasURL.get(i));
			File f = new File(mediasURL.get(i));
			if(!f.exists() || f.length() == 0)
				return false;
		}
	
		return true;
	}
	
	/**
	 * Appends one row per shown criterion to llCriteriasList. A criterion is shown when its public
	 * flag is 1; in debug builds with the "showAllSITCriteria" preference on, every criterion is
	 * shown. Its type picks the row format.
	 */
	private void handleCriterias()
	{
		if (criterias == null || criterias.size() == 0)
		{
			menuTxtCriterias.setVisibility(View.GONE);
			llCriteriasList.setVisibility(View.GONE);
			return;
		}
		else
		{
			menuTxtCriterias.setVisibility(View.VISIBLE);
			llCriteriasList.setVisibility(View.VISIBLE);
		}
		
		for(CriteriaPlaces criteria :  criterias)
		{
			criteria.getCriteria().getAliasCriteria();
			
			if(criteria.getCriteria().getPublic()!=null && criteria.getCriteria().getPublic().intValue() == 1 || (Debug.isDebug() && PreferencesManager.getInstance().getBooleanForPreference("showAllSITCriteria", false)))
			{
				if (criteria.getCriteria().getCriteriaType().equals("boolean"))
				{
				
					// Boolean criteria appear only when true, as a name with a tick and no value
					// text; intValueExact throws on a value with a fraction part.
					if (criteria.getValueNumeric() != null && criteria.getValueNumeric().intValueExact() == 1) //true
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						LinearLayout llCriteriaRow = (LinearLayout) inflater.inflate(R.layout.item_criteria,null);
							
						TextView txtCriteriaName = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaName);
						TextView txtCriteriaValue = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaValue);
						ImageView imgCriteria = (ImageView)llCriteriaRow.findViewById(R.id.imgCriteria);
						txtCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtCriteriaValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
						String criteriaName = criteria.getCriteria().getCriteriaName();
						
						 
						txtCriteriaName.setText(criteriaName);
						txtCriteriaValue.setVisibility(View.GONE);
						imgCriteria.setImageResource(R.drawable.v);
						llCriteriasList.addView(llCriteriaRow);
					}
				}
				else
				{
					if (criteria.getCriteria().getCriteriaType().equals("int"))
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						LinearLayout llCriteriaRow = (LinearLayout) inflater.inflate(R.layout.item_criteria,null);
							
						TextView txtCriteriaName = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaName);
						TextView txtCriteriaValue = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaValue);
						ImageView imgCriteria = (ImageView)llCriteriaRow.findViewById(R.id.imgCriteria);
						txtCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtCriteriaValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
						String criteriaName = criteria.getCriteria().getCriteriaName();
						
						 
						txtCriteriaName.setText(criteriaName);
						txtCriteriaValue.setVisibility(View.VISIBLE);
						
						// An int criterion shows its whole value, or empty text when it has none.
						BigDecimal criteriaValue = criteria.getValueNumeric();
						if (criteriaValue == null)
							txtCriteriaValue.setText("");
						else
							txtCriteriaValue.setText("" + criteriaValue.intValueExact());
						
						imgCriteria.setVisibility(View.GONE);
						llCriteriasList.addView(llCriteriaRow);
					}
					else if (criteria.getCriteria().getCriteriaType().equals("list"))
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						LinearLayout llCriteriaRow = (LinearLayout) inflater.inflate(R.layout.item_criteria,null);
							
						TextView txtCriteriaName = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaName);
						TextView txtCriteriaValue = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaValue);
						ImageView imgCriteria = (ImageView)llCriteriaRow.findViewById(R.id.imgCriteria);
						txtCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtCriteriaValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
						String criteriaName = criteria.getCriteria().getCriteriaName();
						String criteriaValue = criteria.getValueString();
						
						 
						txtCriteriaName.setText(criteriaName);
						txtCriteriaValue.setVisibility(View.VISIBLE);
						// Range codes become readable percentages, so "25to50" shows "25 - 50%";
						// other list values appear as stored.
						if (criteriaValue.equals("0to25"))
							criteriaValue = "0 - 25%";
						if (criteriaValue.equals("25to50"))
							criteriaValue = "25 - 50%";
						if (criteriaValue.equals("50to75"))
							criteriaValue = "50 - 75%";
						if (criteriaValue.equals("75to100"))
							criteriaValue = "75 - 100%";
						
						txtCriteriaValue.setText(criteriaValue);
						imgCriteria.setVisibility(View.GONE);
						llCriteriasList.addView(llCriteriaRow);
					}
					else if(criteria.getCriteria().getCriteriaType().equals("multiple_text"))
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						LinearLayout llCriteriaRow = (LinearLayout) inflater.inflate(R.layout.item_criteria,null);
							
						TextView txtCriteriaName = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaName);
						TextView txtCriteriaValue = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaValue);
						ImageView imgCriteria = (ImageView)llCriteriaRow.findViewById(R.id.imgCriteria);
						txtCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtCriteriaValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
						String criteriaName = criteria.getCriteria().getCriteriaName();
						Collection<CriteriaMultipleValues> multipleValues = criteria.getCriteriaMultipleValuesCollection();
						String criteriaValue = "";
						
						// Non-null strings are joined with newlines; null entries are skipped
						// without leaving blank lines.
						for (CriteriaMultipleValues multipleValue : multipleValues) {
							
							if (multipleValue.getValueString() != null)
							{
								if (!(criteriaValue.equals("")))
									criteriaValue += "\n";
								
								criteriaValue += multipleValue.getValueString();
							}
						}
						
						 
						txtCriteriaName.setText(criteriaName);
						txtCriteriaValue.setVisibility(View.VISIBLE);
						txtCriteriaValue.setText(criteriaValue);
						imgCriteria.setVisibility(View.GONE);
						llCriteriasList.addView(llCriteriaRow);
					}
					else if(criteria.getCriteria().getCriteriaType().equals("multiple_date"))
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						LinearLayout llCriteriaRow = (LinearLayout) inflater.inflate(R.layout.item_criteria,null);
							
						TextView txtCriteriaName = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaName);
						TextView txtCriteriaValue = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaValue);
						ImageView imgCriteria = (ImageView)llCriteriaRow.findViewById(R.id.imgCriteria);
						txtCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtCriteriaValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
						String criteriaName = criteria.getCriteria().getCriteriaName();
						Collection<CriteriaMultipleValues> multipleValues = criteria.getCriteriaMultipleValuesCollection();
						String criteriaValue = "";
						
						Date currentDate = new Date();
						ArrayList<Date> sorteredDates = new ArrayList<Date>();
						// Dates are kept while they are newer than 24 hours before now: one 23
						// hours old stays, one 25 hours old is dropped.
						for (CriteriaMultipleValues multipleValue : multipleValues) {
							
							if (multipleValue.getValueDate() != null)
							{
								Date critDate = multipleValue.getValueDate();
								
								//if the date is at least one day old we don't show it
								if (critDate.getTime() > currentDate.getTime() - (1000*60*60*24))
									sorteredDates.add(multipleValue.getValueDate());
							}
							
						}
						
						// The kept dates are sorted ascending and written year-first for English
						// and day-first otherwise; when none remain, the "no date" string is
						// shown.
						Collections.sort(sorteredDates);
						
						String dateString;
						if (sorteredDates.size()==0)
							criteriaValue = getString(R.string.word_none_date);
						else
						{
							for (Date d : sorteredDates)
							{
								if (!(criteriaValue.equals("")))
									criteriaValue += "\n";
								
								if (getString(R.string.current_language).equals("en"))
									dateString = DateUtils.formatDate(d, "yyyy/MM/dd");
								else
									dateString = DateUtils.formatDate(d, "dd/MM/yyyy");
								
								criteriaValue += dateString;
							}
								
						}
						
						 
						txtCriteriaName.setText(criteriaName);
						txtCriteriaValue.setVisibility(View.VISIBLE);
						txtCriteriaValue.setText(criteriaValue);
						imgCriteria.setVisibility(View.GONE);
						llCriteriasList.addView(llCriteriaRow);
					}
					else
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						LinearLayout llCriteriaRow = (LinearLayout) inflater.inflate(R.layout.item_criteria,null);
						
						TextView txtCriteriaName = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaName);
						TextView txtCriteriaValue = (TextView)llCriteriaRow.findViewById(R.id.txtCriteriaValue);
						ImageView imgCriteria = (ImageView)llCriteriaRow.findViewById(R.id.imgCriteria);
						txtCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtCriteriaValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
						String criteriaName = criteria.getCriteria().getCriteriaName();
						// Any other criteria type shows its string value as stored.
						String criteriaValue = criteria.getValueString();
						
						 
						txtCriteriaName.setText(criteriaName);
						txtCriteriaValue.setVisibility(View.VISIBLE);
						txtCriteriaValue.setText(criteriaValue);
						imgCriteria.setVisibility(View.GONE);
						llCriteriasList.addView(llCriteriaRow);
					}
				}
			}		
			
				
			
		}
		
		
	}
	

	
}
