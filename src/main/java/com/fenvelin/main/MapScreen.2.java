package com.fenvelin.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.fenvelin.animation.AnimUtility;
import com.fenvelin.displayables.LocationLayer;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.GPXImporter;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.fenvelin.libs.maps.compatibility.MaptilesProvider;
import com.fenvelin.libs.maps.compatibility.OSM;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.ui.RoadbookOrientationImageView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.sity.R;
import java.util.Timer;
import java.util.TimerTask;

public class MapScreen extends Activity implements 		
														View.OnClickListener,
														AdapterView.OnItemClickListener,
														View.OnLongClickListener,
														View.OnKeyListener,
														SeekBar.OnSeekBarChangeListener,
														ServiceEventListener,
														IVectorialMapListener,
														GMapListener,
														OnlineListener,
														MessagesActionListener 
{
	
	private ImageButton btnCompass;								
	TextView cguLink;
	private Timer followgpstimer,statustimer,refreshmaptimer,zoomTimer, please_wait_timer, suspendfollowgpstimer;
	LinearLayout llLocationInProgress;
	private boolean online;
	private GMap mMap;
	LinearLayout zoomLayout;
	private Handler zoomHandler;
	boolean isShowZoom;
	private Handler handler;
	private RoadbookOrientationImageView imgRoadbookOrientation;
	private TrailLayer mTrailLayer;
	private LocationLayer mLocationLayer;
	private Runnable runnableZoomControl;
	ImageButton btnGPS;
	LinearLayout topBar;
	LinearLayout bottomBar;
	boolean isToolbarVisible ;
	boolean isActionButtonsToggled;
	Animation.AnimationListener toolBarShow;
	Animation.AnimationListener toolBarHide;
	Animation.AnimationListener actionButtonsShow;
	Animation.AnimationListener actionButtonsHide;
	
	private boolean blinkstate=false;
	GPXObject gpxObject;
	
	/**
	 * Refreshes the "GPS" icon in the top bar.
	 */
	protected void refreshGPSIcon() {
		// TODO Optimize to avoid setting an icon if already set
		boolean gpsOkForOrientationArrow=false;
		// The three branches cover: following on with a valid fix (icon on), following on while
		// still searching (icon animated), and everything else (icon off). Each branch refreshes
		// the location layer.
		if (FenvelinLocationManager.getInstance().isStarted() && FenvelinLocationManager.getInstance().isLocationValid() && PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
			btnGPS.setImageResource(R.drawable.ic_gps_on);
			gpsOkForOrientationArrow=true;
			llLocationInProgress.setVisibility(View.GONE);

			if (this.mLocationLayer != null) {
				this.mLocationLayer.forceRefresh();
				int compassMode = PreferencesManager.getInstance().getIntForPreference("compassMode", 1000);
				// In compass mode 1002 the location layer's orientation is not overwritten from
				// the GPS heading.
				if (compassMode != 1002) {
					this.mLocationLayer.setCurrentOrientation((float)FenvelinLocationManager.getInstance().getOrientation());
				}
			}

		} else if (FenvelinLocationManager.getInstance().isStarted() && !FenvelinLocationManager.getInstance().isLocationValid() && PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")){
			btnGPS.setImageResource(R.drawable.ic_gps_searching);
			AnimationDrawable gpsAnimation=(AnimationDrawable)btnGPS.getDrawable();
			// stop() before start() restarts the searching animation from its first frame even if
			// it is already running.
			gpsAnimation.stop();
			gpsAnimation.start();
			gpsOkForOrientationArrow=false;
			if (S.getCurrentMenu().equals("Carte"))
				llLocationInProgress.setVisibility(View.VISIBLE);

			if (this.mLocationLayer != null) {
				this.mLocationLayer.forceRefresh();
				int compassMode = PreferencesManager.getInstance().getIntForPreference("compassMode", 1000);
				if (compassMode != 1002) {
					this.mLocationLayer.setCurrentOrientation((float)FenvelinLocationManager.getInstance().getOrientation());
				}
			}
		} else {

			llLocationInProgress.setVisibility(View.GONE);
			gpsOkForOrientationArrow=false;
			btnGPS.setImageResource(R.drawable.ic_gps_off);

			if (this.mLocationLayer != null) {
				this.mLocationLayer.forceRefresh();
				int compassMode = PreferencesManager.getInstance().getIntForPreference("compassMode", 1000);
				if (compassMode != 1002) {
					this.mLocationLayer.setCurrentOrientation((float)FenvelinLocationManager.getInstance().getOrientation());
				}
			}
		}
		int orientationMode=PreferencesManager.getInstance().getIntForPreference("compassMode");
		// In mode 1001 the arrow is not north-up. In mode 1002 it is hidden and set to null. Every
		// other mode is north-up. The arrow shows only when there is a valid fix on the "Carte"
		// menu and "show_direction_arrow" is set.
		if (orientationMode==1001) {
			btnCompass.setImageResource(R.drawable.ic_compass_navigation);
			if (gpsOkForOrientationArrow && S.getCurrentMenu().equals("Carte") && PreferencesManager.getInstance().getBooleanForPreference("show_direction_arrow")) {
				this.imgRoadbookOrientation.setVisibility(View.VISIBLE);
			} else {
				this.imgRoadbookOrientation.setVisibility(View.GONE);
			}
			imgRoadbookOrientation.setOrientationModeNorth(false);
		} else if (orientationMode==1002) {
			btnCompass.setImageResource(R.drawable.ic_compass_default);
			imgRoadbookOrientation.setVisibility(View.GONE);
			imgRoadbookOrientation.setOrientationModeNorth(null);
		} else {
			btnCompass.setImageResource(R.drawable.ic_compass_none);
			if (gpsOkForOrientationArrow && S.getCurrentMenu().equals("Carte") && PreferencesManager.getInstance().getBooleanForPreference("show_direction_arrow")) {
				this.imgRoadbookOrientation.setVisibility(View.VISIBLE);
			} else {
				this.imgRoadbookOrientation.setVisibility(View.GONE);
			}
			imgRoadbookOrientation.setOrientationModeNorth(true);
		}
		imgRoadbookOrientation.invalidate();
	}
	
	/**
	 * Toggles the toolbar.
	 * @param automatic Set to true if the toggle is triggered by a timed animation and not by a user interaction.
	 */
	private void ToggleToolBar(boolean automatic) {
		GLog.d("Toggle", "ToggleToolbar");
		final float SCALE = getResources().getDisplayMetrics().density;
		int valueInDips;
		int i;
		// Only the top animation carries the toolBarHide listener, so the hide side effects run
		// once, when the top bar finishes.
		if (isToolbarVisible) {
			TranslateAnimation animTop = (TranslateAnimation)(AnimUtility.getTopToolBarHideAnimation(this.topBar));
			TranslateAnimation animBottom = (TranslateAnimation)(AnimUtility.getBottomToolBarHideAnimation(this.bottomBar, this.getWindowManager().getDefaultDisplay().getHeight()));
			animTop.setAnimationListener(toolBarHide);
			
			bottomBar.startAnimation(animBottom);
			topBar.startAnimation(animTop);
			isToolbarVisible = false;
			S.isFullscreen= true;
			// Only a user toggle updates mustBeFullScreen, so timed hides do not override the
			// user's choice. isFullscreen tracks the current state either way.
			if (!automatic) S.mustBeFullScreen= true;
		}  else {
			valueInDips=55;
			// 55 dp converted to pixels with rounding, for example 55 × 2.0 + 0.5 gives 110. The
			// result i is not used afterwards.
			i = (int) (valueInDips * SCALE + 0.5f);
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.cguLink.getLayoutParams();
        	// 50 dp times the density, truncated. At a density of 1.5 this gives 75 px for the
        	// attribution link's top margin.
        	lp.topMargin = (int) (50 * SCALE);
        	this.cguLink.setLayoutParams(lp);
        	bottomBar.setVisibility(View.VISIBLE);
    		bottomBar.bringToFront();
    		topBar.setVisibility(View.VISIBLE);
    		topBar.bringToFront();
    		TranslateAnimation animTop = (TranslateAnimation)AnimUtility.getTopToolBarShowAnimation(topBar);
    		TranslateAnimation animBottom = (TranslateAnimation)AnimUtility.getBottomToolBarShowAnimation(bottomBar, this.getWindowManager().getDefaultDisplay().getHeight());
			animBottom.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
	   			}
	   		});
			animTop.setAnimationListener(toolBarShow);		

			bottomBar.startAnimation(animBottom);
			topBar.startAnimation(animTop);
			isToolbarVisible = true;
			S.isFullscreen= false;
			if (!automatic) S.mustBeFullScreen= false;
		}
	}
	
	/**
	 * Toggles the toolbar immediately (no animation).
	 * @param automatic Set to true if the toggle is triggered by a timed animation and not by a user interaction.
	 */
	private void ToggleToolBarImmediate(boolean automatic) {
		GLog.d("Toggle", "ToggleToolbarImmediate");
		final float SCALE = getResources().getDisplayMetrics().density;
		int valueInDips;
		int i;
		if (isToolbarVisible) {
			// The listener callbacks are invoked directly with a null Animation, so toolBarHide
			// and toolBarShow must not dereference their argument.
			toolBarHide.onAnimationEnd(null);
			isToolbarVisible = false;
			S.isFullscreen= true;
			if (!automatic) S.mustBeFullScreen= true;
		}  else {
			valueInDips=55;
			i = (int) (valueInDips * SCALE + 0.5f);
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.cguLink.getLayoutParams();
        	lp.topMargin = (int) (50 * SCALE);
        	this.cguLink.setLayoutParams(lp);
        	bottomBar.setVisibility(View.VISIBLE);
    		bottomBar.bringToFront();
    		topBar.setVisibility(View.VISIBLE);
    		topBar.bringToFront();
    		toolBarShow.onAnimationEnd(null);
			isToolbarVisible = true;
			S.isFullscreen= false;
			if (!automatic) S.mustBeFullScreen= false;
		}
	}

	/**
	 * Toggle the visibility of the action buttons immediately.
	 */
	private void ToggleActionButtonsImmediate() {
		GLog.d("Toggle", "ToggleActionButtonsImmediate");
		// When isActionButtonsToggled is true, the buttons are hidden, so each call flips between
		// hidden and shown.
		if (!isActionButtonsToggled) {
			actionButtonsHide.onAnimationEnd(null);
			isActionButtonsToggled = true;

		} else {
			actionButtonsShow.onAnimationEnd(null);
			isActionButtonsToggled = false;
		}
	}

	private void forceToggleActionButtonsImmediate(boolean show) {
		if (show) {
			actionButtonsShow.onAnimationEnd(null);
			isActionButtonsToggled = false;
		} else {
			actionButtonsHide.onAnimationEnd(null);
			isActionButtonsToggled = true;
		}

	}

	/**
	 * Launches the timer in charge of refreshing location markers.
	 */
	private void launchStatusTimer() {
		if (statustimer==null) {
			statustimer=new Timer("statustimer");
			statustimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.d("TIMER MAPSCREEN","timerStatus ticks!");
					blinkstate=!blinkstate;
					// Runs on the timer thread every 2000 ms. If the map is online and free
					// storage falls below 10 (the same threshold switchOnlineStatus and
					// WarnNoFreeSpace use), the map drops to offline and message 3 is posted so
					// the UI can react.
					if (online && StorageManager.getFreeStorageSpace(true) < 10) {
						setOnlineMode(false);
						if (handler!=null) handler.sendEmptyMessage(3);
					}
					// Unlike the other sends in this task, this one has no null check on handler.
					// Message 1 is posted on every tick, so the handler must be set before
					// launchStatusTimer runs.
					handler.sendEmptyMessage(1);
					mMap.refresh();
					// CheckAndResetWarnGPSProviderDisabled is called on every tick, so message 16
					// is posted once for each time the manager raises the warning, not on every
					// tick.
					if (FenvelinLocationManager.getInstance().CheckAndResetWarnGPSProviderDisabled()) {
						if (handler!=null) handler.sendEmptyMessage(16);
					}
				}
			}, 0, 2000);
		}
	}
	
	/**
	 * Launches the timer in charge of "Following GPS" (centering the map on the user's position).
	 */
	private void launchFollowGPSTimer() {
		// The null check makes repeated launches idempotent. Only one follow timer ticks, posting
		// message 14 every 1000 ms.
		if (followgpstimer==null) {
			GLog.i("Timer","Launching Follow GPS Timer");
			followgpstimer=new Timer("followgpstimer");
			followgpstimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.d("TIMER MAPSCREEN","timerFollowGPS ticks!");
					if (handler!=null) handler.sendEmptyMessage(14);
				}
			}, 0, 1000);
		}
	}
	
	private void stopFollowGPSTimer() {
		GLog.i("Timer","Stopping Follow GPS Timer");
		stopSuspendFollowGPSTimer();
		if (followgpstimer!=null) {
			followgpstimer.cancel();
			followgpstimer=null;
		}
	}
	
	private void launchSuspendFollowGPSTimer() {
		// Each call replaces the field without cancelling any previous timer, so callers must stop
		// the old one first, as suspendFollowGPS does.
		suspendfollowgpstimer=new Timer("suspendfollowgpstimer");
		suspendfollowgpstimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the suspend timer's own thread after 5000 ms. It cancels that timer and
				// then resumes following. launchFollowGPSTimer does nothing if a follow timer
				// already exists.
				stopSuspendFollowGPSTimer();
				launchFollowGPSTimer();
			}
		}, 5000);
	}
	
	private void stopSuspendFollowGPSTimer() {
		if (suspendfollowgpstimer!=null) {
			suspendfollowgpstimer.cancel();
			suspendfollowgpstimer=null;
		}
	}
	
	/**
	 * Suspends "Follow GPS" when the user is moving the map by hand (scroll), for instance.
	 */
	private synchronized void suspendFollowGPS() {
		// Follow GPS is restarted later only if it was running or already suspended. Without this
		// check, scrolling the map while following is off would turn following on after 5 seconds.
		boolean bRestart=(followgpstimer!=null||suspendfollowgpstimer!=null);
		// stopFollowGPSTimer also stops the suspend timer, so the next call is redundant but
		// harmless. A new suspend timer must start only after both are cleared, so that just one 5
		// s countdown is pending.
		stopFollowGPSTimer();
		stopSuspendFollowGPSTimer();
		if (bRestart) {
			launchSuspendFollowGPSTimer();
		}
	}
	
	/**
	 * Launches the timer in charge of refreshing the map every second.
	 */
	private void launchRefreshMapTimer() {
		if (refreshmaptimer==null) {
			refreshmaptimer=new Timer("refreshmaptimer");
			refreshmaptimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.d("TIMER MAPSCREEN","timerMapRefresh ticks!");
					mMap.refresh();
				}
			}, 0, 1000);
		}
	}
	
	private void stopRefreshMapTimer() {
		if (refreshmaptimer!=null) {
			refreshmaptimer.cancel();
			refreshmaptimer=null;
		}
	}
	
	/**
	 * Stops the timer in charge of refreshing location markers.
	 */
	private void stopStatusTimer() {
		if (statustimer!=null) {
			statustimer.cancel();
			// purge drops the cancelled tasks, and nulling the field lets launchStatusTimer create
			// a fresh timer next time.
			statustimer.purge();
			statustimer=null;
		}
	}
	

	
	/**
	 * Sets the map in Online mode
	 * 
	 * @param b true to go in Online mode, false otherwise
	 */
	public void setOnlineMode(boolean b) {
		setOnlineMode(b,true);
	}
	
	/**
	 * Sets the map in Online mode
	 * 
	 * @param b true to go in Online mode, false otherwise
	 * @param displaynoconnectionalert if true, a message is displayed if not connected to the internet or if the tile server is not ready
	 */
	public void setOnlineMode(boolean b,boolean displaynoconnectionalert) {
		// Going online needs both a live connection and MaptilesProvider.checkServerReady(). If
		// either fails, online is forced to false, and a toast is shown on the UI thread when
		// displaynoconnectionalert is set.
		if (b) {
			if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
				if (MaptilesProvider.checkServerReady()) {
			    online=true;
				}
				else
				{
					online=false;
					if (displaynoconnectionalert) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(MapScreen.this, R.string.alert_geoportail_server_not_ready, Toast.LENGTH_LONG).show();
							}
						});
					}					
				}
			} else {
				online = false;
				if (displaynoconnectionalert) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MapScreen.this, R.string.alert_no_internet_connection, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} else {
			online=false;
		}
		// This is reached on every path, so the OnlineManager state and the stored "online"
		// preference always match the final value of online, even when a request to go online was
		// refused.
		OnlineManager.setOnline(online);
		PreferencesManager.getInstance().putBooleanForPreference("online",online);
	}
	
	private void switchOnlineStatus() {
		// Fermeture de la notification 'chargement' s'il y a
		if (please_wait_timer != null) {
			please_wait_timer.cancel();
			please_wait_timer = null;
		}
		// Gestion de l'espace disponible pour le telechargement
		
		if (online == true) {
			setOnlineMode(!online);
		} else if (StorageManager.getFreeStorageSpace() >= 10) {
			setOnlineMode(!online);
		} else 
		{
			WarnNoFreeSpace();
		}
		MessagesManager.hideLastToastMessage();
		if (this.handler!=null) {
			handler.sendEmptyMessage(1);
		}
    }
	private void WarnNoFreeSpace() {
		int freespace = (int) StorageManager.getFreeStorageSpace();	
		// The required amount is written into the text as 10 to match the threshold checked in
		// switchOnlineStatus. Change both together.
		final String message= getString(R.string.NotEnoughSpace)+"\n"+getString(R.string.FreeSpace)+ " " + freespace + " "+getString(R.string.word_megabyte)+"\n"+getString(R.string.needfreespace)+" 10 "+getString(R.string.word_megabyte);
		this.runOnUiThread(new Runnable() {
    		public void run() {
    			MessagesManager.showSimpleMessage(MapScreen.this, message);
    		}
    	});
	}
	
	private void checkFollowGps() {
		// Restauration 'following gps'
		SharedPreferences settings = getSharedPreferences("PrefFile",MODE_PRIVATE);

		// Maj bouton de suivi du Gps
		
		if(S.isFirstLaunchGps)
		{
			
			// The saved "listener" flag from the private "PrefFile" store is read only on the
			// first launch. After that, the "gpsFollowingEnabled" preference decides.
			boolean mode = settings.getBoolean("listener", false);;	
		    if(mode)
		    {
		    	enableFollowGPS();
		    }
		    S.isFirstLaunchGps = false;
		}
		else
		{
			if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled"))
				enableFollowGPS();
		}
	
		
	}
	
	private void checkTrack() {
		// Ouverture fichier GPX si appli lancée depuis un GPX
		PreferencesManager prefs=PreferencesManager.getInstance();
		String path_file_to_open = prefs.getStringForPreference("file_to_open", "");
		if (!path_file_to_open.equals("")) {
			GLog.i("filetoopen","found file to open "+path_file_to_open);
			int imported_trail_id = GPXImporter.importSingleGPXFile(path_file_to_open);
			// The pending path is cleared before the result is checked, so a failed import is not
			// retried on the next start.
			prefs.putStringForPreference("file_to_open", "");	
			// importSingleGPXFile returns 0 on failure. Any other value is taken as the new trail
			// id and becomes "selectedTrack".
			if (imported_trail_id == 0) 
			{		
				// Display failed
				GLog.i("filetoopen","import failed");
				MessagesManager.showSimpleMessage(MapScreen.this,R.string.MessageFailedOpeningGPXFile);
			} else {
				// Display success
				GLog.i("filetoopen","import succeeded");
				
				MessagesManager.showSimpleMessage(MapScreen.this,R.string.MessageOpenedGPXFile);
				S.needCadrageRando = true;
				prefs.putIntForPreference("selectedTrack", imported_trail_id);
				QuataDorService se=(QuataDorService)ServiceRunner.getInstance().getService();
				if (se!=null) se.getAlarmInterface().refreshCurrentTrack();
				TrailLayer.clearPOIStatus();
	    	}
		}
		// A "selectedTrack" of 0 means no track. If the stored id no longer resolves to an object,
		// the selection is cleared through removeTrack rather than kept.
		int track=prefs.getIntForPreference("selectedTrack",0);
		if (track!=0) { // Restauration d'une piste active
    		gpxObject=GPXUtils.retreiveObject(track);
    		if (gpxObject==null) {
    			removeTrack();
    		} else {
    			// The cached smoothed profile is dropped so the altitude screen rebuilds it for
    			// the restored track.
    			AltitudeProfileScreen.smoothedTrail=null;
    			addDirections(gpxObject);
    		}
		}
	}
	
	private void removeTrack() {
		ZoomLevelsManager.cancelMaxDownloadZoomLevel();
		// The selection is reset first, so that isTrailOpen reports false before the service and
		// the layers refresh.
		PreferencesManager.getInstance().putIntForPreference("selectedTrack", 0);
		gpxObject=null;
		S.currenttrailbbox=null;
		TrailLayer.clearPOIStatus();
		if (mTrailLayer!=null) {
			mTrailLayer.remove();
			mTrailLayer=null;
		}
		QuataDorService se=(QuataDorService)ServiceRunner.getInstance().getService();
		if (se!=null) se.getAlarmInterface().refreshCurrentTrack();
		this.mMap.refresh();
		ProjectionLocationManager.getInstanceForPhoneAndTablet().removeAllTrailPoints();
		RoadBookManager.getInstance().clearTrailPoints();
	}
	
	private boolean isTrailOpen() {
		return PreferencesManager.getInstance().getIntForPreference("selectedTrack", 0) != 0;
	}

	private void checkMapStyle() {
		int chosenlayer = FenvelinMapType.getCurrentMapTypeID();
		String cgu_text;

		// Map type 1204 shows a fixed OpenStreetMap attribution. Every other type uses the
		// "cgu_text" setting.
		if (chosenlayer == 1204) {
			cgu_text = "\u00a9 OpenStreetMap contributors";
		} else {
			cgu_text = ApplicationSettingsManager.getStringForSetting("cgu_text");
		}

        // Texts longer than 20 characters use size 11 so they fit. Shorter ones use 16.
        if (cgu_text.length()>20) {
        	cguLink.setTextSize(11);
        } else {
        	cguLink.setTextSize(16);
        }
        cguLink.setText(cgu_text);
        cguLink.setOnClickListener(this);
		BaseMapType bmt=OSM.getFenvelinMapObject(chosenlayer);
		mMap.setMapType(bmt);
	}
	
	/**
	 * Change GPS tracking status when the user presses the location button.
	 */
	private void switchGPSStatus() {
		if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
    		disableFollowGPS();
	     } else {
	    	 enableFollowGPS();
	    }    					         
	        
	}
	
	private void switchOrientationMode() {
		int orientationMode=PreferencesManager.getInstance().getIntForPreference("compassMode");
		// The cycle goes 1000 → 1001 → 1002 → 1000. Any unknown value falls back to 1000.
		if (orientationMode == 1000) {
			onOrientationTypeChanged(1001,true);
		} else if (orientationMode== 1001) {
			onOrientationTypeChanged(1002,true);
		} else {
			onOrientationTypeChanged(1000,true);
		}
	}

	/**
	 * Called when the user interacts with the screen.
	 * Shows the ZoomLayout and the action buttons while the map menu is displayed.
	 */
	@Override
	public void onUserInteraction()
	{

		// This runs only once while the zoom controls are hidden. The timer is replaced rather
		// than stacked, and after 5 s, then every 5 s, runnableZoomControl is posted to
		// zoomHandler.
		if (!isShowZoom && S.getCurrentMenu().equals("Carte")) {
			showActionButtons();
			zoomLayout.setVisibility(View.VISIBLE);
			updatePlacesButtonVisibility();
			isShowZoom=true;
			if (zoomTimer!=null) {
				zoomTimer.cancel();
				zoomTimer.purge();
			}
			zoomTimer=new Timer();
			zoomTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (MapScreen.this.zoomHandler!=null) {
						MapScreen.this.zoomHandler.post(runnableZoomControl);	
					}
					mMap.refresh();
				}
			}, 5000,5000);
		}	
	}

		
	/**
	 * Gets current 2D / 3D State
	 */
	private synchronized boolean is3D() {
		return PreferencesManager.getInstance().getBooleanForPreference("map.is3d",false);
	}

	
	
}
