package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.FlagLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.UserIncidents;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.ConnectionErrorManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.tagpoint.FlagPoint;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.service.ServiceEventListener;
import com.sity.R;
import com.quatador.libs.util.AndroidUtils;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnKeyListener,SeekBar.OnSeekBarChangeListener,ServiceEventListener, IVectorialMapListener, GMapListener, OnlineListener, MessagesActionListener{

	private MapScreen mContext;
	private GMap mMap;
	private boolean online;
	
	private LinearLayout llTopRecordBar,llBottomRecordBar;
	ImageButton btnTopLeft,btnTopRight,btnBottomLeft,btnBottomRight;
	ImageButton btnTopLeft2,btnTopRight2, btn3D;
	ImageButton btnBottomLeft2,btnBottomRight2;

	EditText et_latitude_decimal,et_longitude_decimal;
	EditText et_latitude_deg,et_latitude_min,et_latitude_sec;
	EditText et_longitude_deg,et_longitude_min,et_longitude_sec;
	Spinner sp_latitude_sign,sp_longitude_sign;
	
	private Timer please_wait_timer;
	
	/**
	 * Read once per instance from a string preference with default "60"; a non-numeric stored
	 * value throws NumberFormatException while the activity is being constructed.
	 */
	private final int MAP_TILT_VALUE_FOR_3D = Integer.parseInt(PreferencesManager.getInstance().getStringForPreference("map.3dButtonTiltFactor","60"));

	GPXObject gpxObject;
	private AlertDialog addFlagByCoordinateDialog;
	private FlagLayer mFlagLayer;
	private AlertDialog userReviewDialog;
	private RatingBar ratingBarReview;
	private EditText etCommentReview;
	LinearLayout llPlaces;
	private ProgressDialog dial;
	Button btnMore;
	GeoMarker currentMarker;
	private boolean needsexitafterreview;
	private Handler handler;

	/**
	 * Toggles the map tilt between MAP_TILT_VALUE_FOR_3D and 0, saves the state under "map.is3d"
	 * and refreshes the button; synchronized so two toggles cannot interleave their tilt and
	 * preference writes.
	 */
	private synchronized void set3D(boolean enabled) {
		boolean mapIs3D = is3D();
		GLog.i("gpsstatus","3D oldstatus="+mapIs3D);
		
		float newTilt = 0f;
		if (enabled)
		{
			if (!mapIs3D)
			{
				newTilt = MAP_TILT_VALUE_FOR_3D;
				setMapTilt(MAP_TILT_VALUE_FOR_3D);				
			}
		}
		else
		{
			newTilt = 0f;
			setMapTilt(0);			
		}

		// Compass mode 1000 skips the continuous camera animation; the tilt was already applied
		// directly above.
		if (PreferencesManager.getInstance().getIntForPreference("compassMode")!=1000)
		{
			GCameraPosition pos = new GCameraPosition();
			pos.tilt = newTilt;
			mMap.animateContinuous(pos);
		}

		GLog.i("gpsstatus","3D newstatus="+enabled);
		// The stored flag, not the map tilt, is what refresh3DButton reads to pick the button
		// icon.
		PreferencesManager.getInstance().putBooleanForPreference("map.is3d", enabled);
		refresh3DButton();
	}
	
	private void setMapTilt(double tilt)
	{
		GLog.i("gpsstatus","tilt set to "+tilt);	
		mMap.setTilt(tilt);
	}

	public void onClick(View v) {

		if (!isFinishing())
		{
			int id1 = v.getId();
			if (id1 == R.id.bSubmitReview)
			{
					int trailid;
					// Without a loaded trail, the review goes to the trail id held in
					// UserReviews.trail_for_rating.
					if(gpxObject==null)
						trailid=UserReviews.trail_for_rating;
					else
						trailid=gpxObject.getTrailID();
					String comment=etCommentReview.getText().toString();
					int rating = (int) ratingBarReview.getRating();
					try
					{
						UserReviews.addReview(trailid, rating, comment);
						if(gpxObject!=null)
							UserReviews.setActiveTrailAlreadyReviewed(true);
						// When the app is about to exit, reviews are only stored and the immediate
						// background send is skipped.
						if(!needsexitafterreview)
						{
							//register opinion immediately
							new Thread(new Runnable() {

								public void run() {
									UserReviews.sendReviews();
									UserIncidents.sendIncidents();
								}
							}, "thread_send_instant_reviews").start();
						}
						Toast.makeText(mContext, R.string.review_submitted, Toast.LENGTH_LONG).show();
						userReviewDialog.dismiss();
					}
					catch(Exception e)
					{
						MessagesManager.showSimpleMessage(mContext,R.string.error_invalid_characters);
					}
					// Runs even after a failed addReview, so the app exits whether or not the
					// review was stored.
					if(needsexitafterreview)
						appExit();
			}
			else if (id1 == R.id.bCancelReview)
			{
					userReviewDialog.dismiss();
			}
			else if (id1 == R.id.bOKAddFlagByCoordinate)
			{
					// Both the decimal fields and the degree/minute/second fields are parsed;
					// exactly one form must be valid, otherwise the user gets an error instead of
					// a guess.
					double latitude_decimal=-1,longitude_decimal=-1;
					boolean decimalvalid=false;
					try {
						latitude_decimal = Double.parseDouble(et_latitude_decimal.getText().toString());
						longitude_decimal = Double.parseDouble(et_longitude_decimal.getText().toString());
						// Bounds are inclusive: latitude within -90..90, longitude within
						// -180..180.
						if(latitude_decimal >= -90 && latitude_decimal <=90 && longitude_decimal >= -180 && longitude_decimal <=180)
							decimalvalid=true;
					}
					catch (Exception e) { }
					
					double latitude_deg_min_sec=-1,longitude_deg_min_sec=-1;
					boolean deg_min_sec_valid=false;
					
					try {
						double latitude_deg = Double.parseDouble(et_latitude_deg.getText().toString());
						double latitude_min = Double.parseDouble(et_latitude_min.getText().toString());
						double latitude_sec =  0.0;
						// Seconds are optional: an empty or unparsable seconds field counts as 0,
						// while empty degrees or minutes make the whole form invalid.
						try {
							latitude_sec = Double.parseDouble(et_latitude_sec.getText().toString());
						} catch (Exception e) { }
						// Example: 50°30'36" gives 30/60 + 50 + 36/3600 = 50.51.
						latitude_deg_min_sec = latitude_min/60.0 + latitude_deg + latitude_sec/3600.0;
						// Spinner position 0 is the positive hemisphere; any other position
						// negates the value, so degree fields are expected to be entered without a
						// sign.
						if (sp_latitude_sign.getSelectedItemPosition() != 0)
							latitude_deg_min_sec = -latitude_deg_min_sec;
					
						double longitude_deg = Double.parseDouble(et_longitude_deg.getText().toString());
						double longitude_min = Double.parseDouble(et_longitude_min.getText().toString());
						double longitude_sec =  0.0;
						try {
							longitude_sec = Double.parseDouble(et_longitude_sec.getText().toString());
						} catch (Exception e) { }
						longitude_deg_min_sec = longitude_min/60.0 + longitude_deg + longitude_sec/3600.0;
						if (sp_longitude_sign.getSelectedItemPosition() != 0)
							longitude_deg_min_sec = -longitude_deg_min_sec;
						
						if(latitude_deg_min_sec >= -90 && latitude_deg_min_sec <=90 && longitude_deg_min_sec >= -180 && longitude_deg_min_sec <=180)
							deg_min_sec_valid=true;
					}
					catch (Exception e) { }
					
					// Filling in both forms is rejected even if they agree, so the user has to
					// clear one of them.
					if(!deg_min_sec_valid && !decimalvalid)
						MessagesManager.showSimpleMessage(mContext, R.string.error_no_valid_coordinate);
					else if(deg_min_sec_valid && decimalvalid)
						MessagesManager.showSimpleMessage(mContext, R.string.error_double_valid_coordinate);
					else
					{
						addFlagByCoordinateDialog.dismiss();
						double flaglatitude,flaglongitude;
						if(deg_min_sec_valid)//deg min sec
						{
							flaglatitude=latitude_deg_min_sec;
							flaglongitude=longitude_deg_min_sec;
						}
						else//decimal
						{
							flaglatitude=latitude_decimal;
							flaglongitude=longitude_decimal;
						}
						addFlag(flaglatitude, flaglongitude, true);
					}
			}
			else if (id1 == R.id.bCancelAddFlagByCoordinate)
			{
					addFlagByCoordinateDialog.dismiss();
			}
			else if (id1 == R.id.cgu_link)
			{
					Uri.Builder uriCopy = new Uri.Builder();
				    uriCopy.appendQueryParameter("url", ApplicationSettingsManager.getStringForSetting("cgu_url"));
				    uriCopy.appendQueryParameter("title", "Map Copyright");
				    Intent in = new Intent(Intent.ACTION_VIEW);
				    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				    in.setClassName(this, TabbedBrowserScreen.class.getName());
				    in.setData(uriCopy.build());
				    startActivity(in);
			}
			else if (id1 == R.id.btnTopLeft)
			{
					switchGPSStatus();
			}
			else if (id1 == R.id.btn3D)
			{
					set3D(!is3D());
			}
			else if (id1 == R.id.btnTopLeft2)
			{
					// With GPS following off, the button forces orientation type 1000 instead of
					// cycling orientation modes.
					if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled"))
					{
						switchOrientationMode();
					}
					else
					{
						onOrientationTypeChanged(1000,false);
					}
			}
			else if (id1 == R.id.btnTopRight2)
			{
					loadMenu("Flags");
			}
			else if (id1 == R.id.menuParam)
			{
					S.mustBeFullScreen = false;
					loadMenu("Settings");
			}
			else if (id1 == R.id.menuExtra)
			{
					S.mustBeFullScreen = false;
					loadMenu("Extras");
			}
			else if (id1 == R.id.menuRando)
			{
					S.mustBeFullScreen = false;
					loadMenu("SityGuides");
			}
			else if (id1 == R.id.menuMenu)
			{
					showWelcomeScreen();
			}
			else if (id1 == R.id.menuMainView)
			{
					// Framing priority: the loaded trail first, then a recording with at least two
					// points, otherwise the overview with GPS following turned off.
					if (gpxObject != null)
						cadrageRando(gpxObject, true);
					else if (TrackRecorder.getInstance().getTrailpoints() != null
							&& TrackRecorder.getInstance().getTrailpoints().size() > 1)
						cadrageRecord();
					else
					{
						disableFollowGPS();
						goToOverview(true);
					}
			}
			else if (id1 == R.id.menuHelp)
			{
					ApplicationHelpGuide.showHelpOrQuickGuide(this);
			}
			else if (id1 == R.id.btnmoins)
			{
					mMap.zoomOut();
					// Outside compass mode 1000 the new zoom is also pushed as a continuous camera
					// animation so it is not overridden by the ongoing camera updates.
					int compassModeSelected = PreferencesManager.getInstance().getIntForPreference("compassMode");
					if (compassModeSelected!=1000)
					{
						GCameraPosition pos = new GCameraPosition();
						pos.zoom = mMap.getCameraPosition().zoom;
						mMap.animateContinuous(pos);
					}
			}
			else if (id1 == R.id.btnplus)
			{
					mMap.zoomIn();
					int compassModeSelected2 = PreferencesManager.getInstance().getIntForPreference("compassMode");
					if (compassModeSelected2!=1000)
					{
						GCameraPosition pos2 = new GCameraPosition();
						pos2.zoom = mMap.getCameraPosition().zoom;
						mMap.animateContinuous(pos2);
	    			}
			}
			else if (id1 == R.id.btnBottomLeft)
			{
					menuRecordPressed();
			}
			else if (id1 == R.id.btnBottomLeft2)
			{
					Intent graphicIntent = new Intent(this, AltitudeProfileScreen.class);
					startActivity(graphicIntent);
			}
			else if (id1 == R.id.btnBottomRight)
			{
					// Recorder status 2 blocks photo and POI capture; a valid location fix is also
					// required.
					if(TrackRecorder.getInstance().getCurrentStatus()==2)
					{
						MessagesManager.showSimpleMessage(this, R.string.cpt_dialog_recording_problem);
					}
					else
					{
						if(!FenvelinLocationManager.getInstance().isLocationValid())
							MessagesManager.showSimpleMessage(this, R.string.AccuracyPOI);
						else
						{
							SharedPreferences.Editor ed=FenvelinApplication.getPreferences().edit();
							// Committed synchronously before the camera screen starts so the flag
							// is already stored when that screen reads it.
							ed.putInt("runCapturePhotoImmediateState", 1);
							ed.commit();
							runCamScreen(false);
						}
					}
			}
			else if (id1 == R.id.btnBottomRight2)
			{
					if(TrackRecorder.getInstance().getCurrentStatus()==2)
					{
						MessagesManager.showSimpleMessage(this, R.string.cpt_dialog_recording_problem);
					}
					else
					{
						if(!FenvelinLocationManager.getInstance().isLocationValid())
							MessagesManager.showSimpleMessage(this, R.string.AccuracyPOI);
						else
						{
							runPOIScreen(false);
						}
					}
			}
			else if (id1 == R.id.btnTopRight)
			{
					ToggleToolBar(false);
					boolean check = PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap");
					if (check)
					{
						llTopRecordBar.setVisibility(View.VISIBLE);
						llBottomRecordBar.setVisibility(View.VISIBLE);
					}
					else
					{
						llTopRecordBar.setVisibility(View.INVISIBLE);
						llBottomRecordBar.setVisibility(View.INVISIBLE);
						ToggleActionButtonsImmediate();
					}
			}
			else if (id1 == R.id.menuSearch)
			{
					search();
			}
			else if (id1 == R.id.menuMaptiles)
			{
					if (ApplicationSettingsManager.getBooleanForSetting("is_maptype_choice_allowed"))
					{
						Intent it = new Intent(this, MapTypeScreen.class);
						startActivityForResult(it, 2000);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.MessageOnlyOneMaptype);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AndroidUtils.InvokeMarket(mContext, "market://search?q=fenvelin");
							}
						});
						builder.setNegativeButton(R.string.no, null);
						builder.show();
					}
			}
			else if (id1 == R.id.menuDownload)
			{
					// Tries to switch online first; if that fails, online stays false and the
					// offline message is shown.
					if(!online)
						setOnlineMode(true);
					if(online) {
						FenvelinConnectivityManager conn=FenvelinConnectivityManager.getInstance();
						if(conn.isConnectionEnabled())
						{
							// A maximum of 0 map tiles forbids downloading, except in the SityTour
							// configuration.
							if(FilesDBManager.getMaximumMaptiles()==0 && !ApplicationSettingsManager.isSityTour())
							{
								AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
								dialogbuilder.setTitle(R.string.warning);
								dialogbuilder.setMessage(R.string.MessageDownloadNotAllowed);
								dialogbuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										redirectToStore(true);
									}
								});
								dialogbuilder.setNegativeButton(R.string.no, null);
								dialogbuilder.show();
							}
							else
							{
								if(conn.isWifiEnabled())
								{
									// The flag records whether the user accepted mobile data:
									// false on Wi‑Fi, true only after confirming the mobile-data
									// prompt.
									ConnectionErrorManager.allconnectionsallowed = false;
									launchMapsDownload();
								}
								else
								{
									AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
									dialogbuilder.setTitle(R.string.warning);
									dialogbuilder.setMessage(R.string.confirmmobiledownload);
									dialogbuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											ConnectionErrorManager.allconnectionsallowed = true;
											launchMapsDownload();
										}
									});
									dialogbuilder.setNegativeButton(R.string.no, null);
									dialogbuilder.show();
								}
							}
						}
						else
							MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
					}
					else
						MessagesManager.showSimpleMessage(this,R.string.alert_offline);
			}
			else if (id1 == R.id.menuOnlineOffline)
			{
					MessagesManager.showToastMessage(this, R.string.please_wait);
					// The work runs on a Timer thread one tick later so the "please wait" toast
					// can appear first; the task repeats every second until the called method
					// cancels the timer.
					please_wait_timer = new Timer();
					please_wait_timer.scheduleAtFixedRate(new TimerTask() {
						
						public void run() {
							switchOnlineStatus();
						}			
					}, 0, 1000);
			}
			else if (id1 == R.id.menuCarte)
			{
					S.mustBeFullScreen = false;
					menuMapPressed();
			}
			else if (id1 == R.id.btnCloseBoxPOI)
			{
					closePOIBox();
			}
			else if (id1 == R.id.btnMore)
			{
					showInfoForPlace(currentMarker);
			}
			else if (id1 == R.id.btnitiPOI)
			{
					showRouteToPlace(currentMarker);
			}
			else if (id1 == R.id.btndeletePOI)
			{
					closePOIBox();
					new AlertDialog.Builder(this)
							.setMessage(R.string.ask_delete_flag)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									// Assumes the marker shown in the POI box is a FlagPoint; any
									// other marker type throws ClassCastException here.
									FlagPoint currentflag = (FlagPoint) currentMarker;
									FlagsManager.removeFlagWithID(currentflag.flagid);
									mFlagLayer.removeFlag(currentMarker);
								}
							})
							.setNegativeButton(R.string.no, null)
							.show();
			}
			else if (id1 == R.id.btnconvertPOI)
			{
					if (!OfferSityAccountChecker.getInstance().checkHasSityAccount())
						OfferSityAccountChecker.getInstance().makeOffer(this);
					else
					{
						addFlag(currentMarker, false);
						closePOIBox();
					}
			}
			else if (id1 == R.id.btnWikiScreen)
			{
					final ArrayList<String> choice_list = new ArrayList<String>();
	        		choice_list.add(getString(R.string.refresh_pois_on_map));
	       			choice_list.add(getString(R.string.show_list));
	       			choice_list.add(getString(R.string.convert_to_flags));
	        		choice_list.add(getString(R.string.disable_pois_on_map));
	        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        		@SuppressWarnings("unchecked")
					ListAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, choice_list);
	        		builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dialog, int item) {
	        		        // Items are matched by their localized text, so all four strings must
	        		        // remain distinct.
	        		        String selecteditem = choice_list.get(item);
	        		        if (selecteditem.equals(getString(R.string.refresh_pois_on_map)))
	        		        {
	        		        	dial.show();
	        		        	PlacesSearch(true);
	        		        }
	        		        else if (selecteditem.equals(getString(R.string.show_list)))
	        		        {
	        		        	S.dataSourceFlagType = S.DataSourceFlagType.Place;
	        		        	LaunchPlacesSearch();	        		        	
	        		        }
	        		        else if (selecteditem.equals(getString(R.string.disable_pois_on_map)))
	        		        {
	        		        	S.dataSourceFlagType = S.DataSourceFlagType.None;
	        		        	removePlaces(false);
	        		        	llPlaces.setVisibility(View.GONE);
	        		        }
	        		        else if (selecteditem.equals(getString(R.string.convert_to_flags)))
						{
	        		            launchConvertPlacesToFlags(false);

						}
	        		        
	        		        dialog.dismiss();
	        		    }
	        		});

	        		AlertDialog alert = builder.create();
	        		alert.show();
			}
			else if (id1 == R.id.btnConvertToFlags)
			{
					if (!OfferSityAccountChecker.getInstance().checkHasSityAccount())
						OfferSityAccountChecker.getInstance().makeOffer(this);
					else
					{
						launchConvertPlacesToFlags(true);
					}
			}
			else if (id1 == R.id.btnViewOnMap)
			{
					loadMap();
			}
			else if (id1 == R.id.tvPlacesRedirectLink)
			{
					switchToAlternatePlacesProvider();
			}
		}
	}
	
	private void refresh3DButton() {
		boolean mapIs3D = PreferencesManager.getInstance().getBooleanForPreference("map.is3d",false);
		if (mapIs3D)
			btn3D.setImageResource(R.drawable.ic_3d);
		else
			btn3D.setImageResource(R.drawable.ic_2d);	
	}

	private void launchConvertPlacesToFlags(final boolean backtomap) {
		if (!OfferSityAccountChecker.getInstance().checkHasSityAccount())
			OfferSityAccountChecker.getInstance().makeOffer(this);
		else
		{
			MessagesManager.showToastMessage(this, R.string.please_wait);
			// Replaces any earlier timer reference without cancelling it; convertPlacesToFlags
			// cancels whichever timer is current on its first run.
			please_wait_timer = new Timer();
			please_wait_timer.scheduleAtFixedRate(new TimerTask() {
        		
				public void run() {
					convertPlacesToFlags(backtomap);
				}			
			}, 0, 1000);
		}
	}

	/**
	 * Runs on the timer thread: it first cancels the repeating timer so the conversion happens
	 * once, then adds every place in S.places as a flag.
	 */
	private void convertPlacesToFlags(boolean backtomap) {
		if (please_wait_timer != null)
		{
			please_wait_timer.cancel();
			please_wait_timer = null;
		}

		if (S.places!=null)
		{
			for(GeoMarker place : S.places)
			{
				addFlag(place, false);
			}
		}
		MessagesManager.hideLastToastMessage();
		// Message 17 goes to the handler to return to the map; nothing is sent if the handler has
		// not been set.
		if (backtomap && handler != null)
			handler.sendEmptyMessage(17);
	}

}
