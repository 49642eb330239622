package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.communication.WearableObject;
import com.fenvelin.globals.S;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.GPXImporter;
import com.fenvelin.libs.Menu.MenuItemList;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.PrivacyPolicyUtils;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.popup.QuickAction;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.sity.R;
import com.quatador.libs.util.CompileInfo;
import com.quatador.libs.util.FileUtils;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map activity that also dispatches the side-menu entries. Many entries close the activity with a
 * numeric result code (for example 104, 118, 1006) and set disablecompass first, so the caller
 * decides which settings or feature screen opens next.
 */
public class MapScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener, ServiceEventListener, IVectorialMapListener, GMapListener, OnlineListener, MessagesActionListener{

	private String chosenstoragepath;
	private GeoMarker currentPlace;
	private MapScreen mContext;
	private GMap mMap;
	private Handler handler;
	QuickAction quickAction;
	LinearLayout llPlaces;
	GPXObject gpxObject;
	private boolean needsexitafterreview = false;
	private boolean disablecompass = false;
	private boolean awaitingWearInfo = false;
	
	private Timer please_wait_timer;

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
		// Only a view tagged with a MenuItemList counts as a menu row. Any other tapped row is
		// treated as an entry of the places list, and pos indexes S.places.
		MenuItemList mi = null;
		if(view.getTag() != null && view.getTag().getClass() == MenuItemList.class)
			mi = (MenuItemList)view.getTag();
		if(mi != null)
		{
			AnalyticsTracker.instance().addEvent("MAIN_MENU_ACTION", mi.id);
			// A section entry only opens its submenu under the same id and runs no action.
			if(mi.isSection)
			{
				loadMenu(mi.id);
			}
			else
			{
				FenvelinConnectivityManager cm = FenvelinConnectivityManager.getInstance();
				if(mi.id.equalsIgnoreCase("wikipediaenable")) {
					if (S.dataSourceFlagType == S.DataSourceFlagType.None && !cm.isConnectionEnabled())
						MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
					else {
						// The flag is assigned Place just before it is tested, so the test right
						// after is always false. This branch therefore always removes places and
						// hides llPlaces.
						S.dataSourceFlagType = S.DataSourceFlagType.Place;
						if (S.dataSourceFlagType != S.DataSourceFlagType.Place) {
							llPlaces.setVisibility(View.VISIBLE);
							needmapafterrefreshplaces = true;
							PlacesSearch(true);
						} else {
							removePlaces(true);
							llPlaces.setVisibility(View.GONE);
						}

					}
				}
				else if(mi.id.equalsIgnoreCase("VisitesPassion"))
				{
					// Passing false here, unlike the one-argument loadMenu overload that passes
					// true.
					loadMenu("VisitesPassion", false);
				}
				else if(mi.id.startsWith("GPlace") || mi.id.startsWith("Wiki") || mi.id.startsWith("SityPlaces"))
				{
					loadMenu(mi.id);
				}
				else if(mi.id.equalsIgnoreCase("weather"))
				{
					if(cm.isConnectionEnabled())
					{
						// Falls back to the resource language when no "language" preference is
						// stored.
						String lang = PreferencesManager.getInstance().getStringForPreference("language", FenvelinApplication.getGlobalResources().getString(R.string.current_language));
						double latlng[] = new double[2];
						latlng[0] = mMap.getCenter().getLatitude();
						latlng[1] = mMap.getCenter().getLongitude();
						Uri.Builder uri = new Uri.Builder();
						// The coordinates are taken from the current map center, not from the GPS
						// fix. The weather address travels as the "url" query parameter of a data
						// URI that TabbedBrowserScreen reads.
						uri.appendQueryParameter("url", "https://weather.example?lat="+latlng[0]+"&lon="+latlng[1]+"&lang="+lang);
						uri.appendQueryParameter("title", getString(R.string.MenuItemNameWeather));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						i.setClassName(MapScreen.this, TabbedBrowserScreen.class.getName());
						i.setData(uri.build());
						startActivity(i);
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
				}
				else if(mi.id.startsWith("AllSityGuides"))
				{
					if(cm.isConnectionEnabled())
					{
						// S.isGold is global state read by the track list screen. Each entry sets
						// it before calling showTrackListScreen, so a value left by an earlier
						// entry is overwritten.
						S.isGold = false;
						showTrackListScreen(0);
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
				}
				else if(mi.id.startsWith("SitytourSityGuides") || mi.id.startsWith("NearbySityGuides"))
				{
					// When the setting is off, the user is sent back to the welcome screen with a
					// toast instead of opening the list. The setting defaults to allowed when it
					// is absent.
					if(ApplicationSettingsManager.getBooleanForSetting("allow_access_trails_via_map_menu", true))
					{
						if(cm.isConnectionEnabled())
						{
							S.isGold = true;
							showTrackListScreen(0);
						}
						else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
					}
					else{
						Toast.makeText(mContext, R.string.sityguides_redirection_to_home_screen, Toast.LENGTH_LONG).show();
						showWelcomeScreen();
					}
				}
				else if(mi.id.startsWith("MyQuatadorSityGuides"))
				{
					if(cm.isConnectionEnabled())
					{
						S.isGold = false;
						showTrackListScreen(2);
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
				}
				else if(mi.id.startsWith("MyLocalSityGuides"))
				{
					if(ApplicationSettingsManager.getBooleanForSetting("allow_access_trails_via_map_menu", true))
					{
						S.isGold = ApplicationSettingsManager.isSityTour();
						showTrackListScreen(1);
					}
					else{
						Toast.makeText(mContext, R.string.sityguides_redirection_to_home_screen, Toast.LENGTH_LONG).show();
						showWelcomeScreen();
					}
				}
				else if(mi.id.startsWith("CloseSityGuide"))
				{
					if(!isTrailOpen())
						MessagesManager.showSimpleMessage(MapScreen.this, R.string.MenuNoTrail);
					else
					{
						// The trail id is recorded before the track is removed, because
						// removeTrack may clear gpxObject and the review prompt needs the id.
						UserReviews.trail_for_rating = gpxObject.getTrailID();
						askForUserReviewIfNeeded(false);
						removeTrack();
						loadMap();
					}
				}
				else if(mi.id.startsWith("SityGuideDetails"))
				{
					showTrackScreen();
				}
				else if(mi.id.startsWith("SityGuideShare"))
				{
					SharedPreferences settings = getSharedPreferences("PrefFile", 0);
					// A positive id marks a server trail that can be shared. A negative id marks a
					// local trail and shows a refusal. Zero, meaning no stored selection, does
					// nothing.
					int track = settings.getInt("selectedTrack", 0);
					if(track > 0)
						ApplicationAdviser.adviseApplicationWithTrail(MapScreen.this, TrackScreen.getTrackById(track, 1), null);
					else if(track < 0)
						MessagesManager.showSimpleMessage(MapScreen.this, R.string.cannot_share_local_trail);
				}
				else if(mi.id.startsWith("SityGuideReview"))
				{
					// Positive ids are server trails and can be rated. Any other id is treated as
					// local. This reads gpxObject without a null check.
					if(gpxObject.getTrailID() > 0)
					{
						if(UserReviews.hasActiveTrailAlreadyBeenReviewed())
							MessagesManager.showSimpleMessage(MapScreen.this, R.string.rating_already_submitted);
						else{
							// Reset so that closing the review dialog opened from the menu does
							// not also exit the screen.
							needsexitafterreview = false;
							showUserReviewDialog();
						}
					}
					else // local trails
						MessagesManager.showSimpleMessage(MapScreen.this, R.string.rating_not_allowed_local);
				}
				else if(mi.id.startsWith("SityGuideIncident"))
				{
					showIncidentDialog();
				}
				else if(mi.id.equals("ReplayLastPoint"))
				{
					// no action for this entry
				}
				else if(mi.id.startsWith("DirectionsToSityGuide"))
				{
					showRouteToGuide();
				}
				else if(mi.id.startsWith("Register"))
				{
					// Code 105 is returned to the caller, which handles registration.
					setResult(105);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("MapNetwork"))
				{
					showMapNetworkScreen();
				}
				else if(mi.id.startsWith("Help"))
				{
					ApplicationHelpGuide.showHelp(this);
				}
				else if(mi.id.startsWith("SettingsGPS"))
				{
					setResult(104);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("SettingsSearch"))
				{
					setResult(108);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("ManageDownloadedMaps"))
				{
					setResult(118);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("StorageLocation"))
				{
					Toast.makeText(this, getString(R.string.current_storage_path)+"\n"+StorageOptions.getCurrentStoragePath(), Toast.LENGTH_LONG).show();
					boolean storageoptionsvalid = true;
					// On API 14 to 18 the device scan is skipped and the user goes straight to a
					// custom directory. A failing scan leads to the same fallback.
					if(Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19)
						storageoptionsvalid = false;
					else{
						try{
							StorageOptions.determineStorageOptions();
						}catch(Exception ex){
							storageoptionsvalid = false;
						}
					}

					// Below API 19, a single detected storage or none is not worth a list, so the
					// custom chooser opens directly.
					if(!storageoptionsvalid || (StorageOptions.labels.length <= 1 && Build.VERSION.SDK_INT < 19))
						chooseCustomStorageDirectory();
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						final String[] labelsReworked = StorageOptions.prepareLabels(StorageOptions.labels);
						ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labelsReworked);
						builder.setTitle(getString(R.string.message_choose_storage_device))
										.setCancelable(true)
										.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
										    // Indexes below the last one line up with
										    // StorageOptions.paths. The last label, appended by
										    // prepareLabels, stands for the custom directory
										    // choice.
										    public void onClick(DialogInterface dialog, int item) {
										    	// the last entry lets the user pick a custom directory
										    	if(item == labelsReworked.length - 1)
										    		chooseCustomStorageDirectory();
										    	else{
										    		chosenstoragepath = StorageOptions.paths[item];
										    		GLog.i("storagepath", "chosenstoragepath="+chosenstoragepath);
										    		showChangeStorageWarning();
										    	}
										        dialog.dismiss();
										    }
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else if(mi.id.startsWith("About"))
				{
					// A custom about page is used only for SityTour-specific builds that enable
					// use_custom_about.
					if(ApplicationSettingsManager.isSityTourSpecific() && ApplicationSettingsManager.getBooleanForSetting("use_custom_about"))
					{
						String language = getString(R.string.current_language);
						String identifier = ApplicationSettingsManager.getStringForSetting("app_identifier");
						// Falls back to the English asset folder when no localized about.html
						// exists, for example html/<id>_fr/about.html becomes
						// html/<id>_en/about.html.
						if(!FileUtils.isFileInAssets("html/"+identifier+"_"+language+"/about.html"))
							language = "en";
						String url = "file:///android_asset/html/"+identifier+"_"+language+"/about.html";
						Uri.Builder uri = new Uri.Builder();
						uri.appendQueryParameter("url", url);
						uri.appendQueryParameter("title", getString(R.string.about));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						i.setClassName(MapScreen.this, TabbedBrowserScreen.class.getName());
						i.setData(uri.build());
						startActivity(i);
					}
					else{
						String credits_translation = "";
						// The translator credit is added only when the UI language is German.
						if(getString(R.string.current_language).equals("de"))
							credits_translation = "\n\nTranslation: Jan Beispiel";
						MessagesManager.showSimpleMessage(MapScreen.this, ApplicationSettingsManager.getStringForSetting("app_name")+"\n\n"+getString(R.string.version)+" "+CompileInfo.getInstance().getCompleteVersionName()+credits_translation);
					}
				}
				else if(mi.id.startsWith("AdviseApplication"))
				{
					ApplicationAdviser.adviseApplication(this);
				}
				else if(mi.id.startsWith("Compass"))
				{
					showCompassScreen();
				}
				else if(mi.id.startsWith("GPSValues"))
				{
					showSatInfo();
				}
				else if(mi.id.startsWith("SettingsLanguage"))
				{
					setResult(126);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("SettingsSleep"))
				{
					setResult(125);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("QuickGuide"))
				{
					Intent it = new Intent(this, QuickGuideScreen.class);
					startActivity(it);
				}
				else if(mi.id.startsWith("SettingsWikipediaLanguage"))
				{
					setResult(144);
					disablecompass = true;
					finish();
				}
				else if(mi.id.startsWith("SettingsSounds"))
				{
					setResult(109);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("NewFlagGPS"))
				{
					// Every way of adding a flag needs an account. Without one, an account offer
					// is shown and no flag is added.
					if(!OfferSityAccountChecker.getInstance().checkHasSityAccount())
						OfferSityAccountChecker.getInstance().makeOffer(MapScreen.this);
					else{
						addFlagGPS(true);
						loadMap();
					}
				}
				else if(mi.id.equals("NewFlagCenterMap"))
				{
					if(!OfferSityAccountChecker.getInstance().checkHasSityAccount())
						OfferSityAccountChecker.getInstance().makeOffer(MapScreen.this);
					else{
						addFlagCenterMap(true);
						loadMap();
					}
				}
				else if(mi.id.equals("NewFlagCoordinates"))
				{
					if(!OfferSityAccountChecker.getInstance().checkHasSityAccount())
						OfferSityAccountChecker.getInstance().makeOffer(MapScreen.this);
					else{
						showAddFlagByCoordinateDialog();
						loadMap();
					}
				}
				else if(mi.id.equals("NewFlagWithFinger"))
				{
					if(!OfferSityAccountChecker.getInstance().checkHasSityAccount())
						OfferSityAccountChecker.getInstance().makeOffer(MapScreen.this);
					else{
						// Placing a flag by finger depends on the long-press preference. When it
						// is off, only a hint is shown.
						if(PreferencesManager.getInstance().getBooleanForPreference("enable_long_press_on_map"))
						{
							MessagesManager.showSimpleMessage(MapScreen.this, R.string.message_new_flag_with_finger);
							loadMap();
						}
						else MessagesManager.showSimpleMessage(MapScreen.this, R.string.message_new_flag_with_finger_disabled);
					}
				}
				else if(mi.id.equals("DeleteFlags"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.confirm_remove_flags);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MessagesManager.showToastMessage(mContext, R.string.please_wait);
							// The timer fires at once and then every 1000 ms on a background
							// thread. It repeats until something cancels please_wait_timer, so
							// removeAllFlags must tolerate repeated calls off the UI thread.
							please_wait_timer = new Timer();
							please_wait_timer.scheduleAtFixedRate(new TimerTask() {
								
								@Override
								public void run() {
									removeAllFlags();
								}
							}, 0, 1000);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadMap();
						}
					});
					builder.show();
				}
				else if(mi.id.equals("TakePhoto"))
				{
					Intent it = new Intent(this, TakePhotoActivity.class);
					startActivity(it);
				}
				else if(mi.id.equals("ShowFlags") || mi.id.equals("HideFlags"))
				{
					boolean flagsVisibility = false;
					// Toggles the stored value. With no stored value, visible (true) is assumed,
					// so the first toggle hides the flags.
					if(!FenvelinApplication.getPreferences().getBoolean("flagsVisibility",true))
						flagsVisibility = true;
					setFlagsVisibility(flagsVisibility);
					loadMap();
				}
				else if(mi.id.startsWith("QRCode"))
				{
					// Build.VERSION.SDK is the string form of the API level. Levels 4 and below
					// are refused.
					int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
					if(sdkVersion > 4)
					{
						setResult(142);
						disablecompass = true;
						finish();
					} else MessagesManager.showSimpleMessage(MapScreen.this, R.string.alert_too_old_android_version);
				}
				else if(mi.id.contains("AugmentedReality"))
				{
					if(cm.isConnectionEnabled())
					{
						PackageManager pm = getPackageManager();
						// AR needs both a connection and a camera. The result code 143 hands
						// control to the caller.
						if(pm.hasSystemFeature("android.hardware.camera"))
						{
							setResult(143);
							disablecompass = true;
							finish();
						}
						else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.not_available_for_device));
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
				}
				else if(mi.id.equals("ImportSityGuides"))
				{
					importGPXFiles();
				}
				else if(mi.id.equals("ExportSityGuideToWatch"))
				{
					// Sending to the watch requires a loaded track that has at least one point.
					if(gpxObject != null && !gpxObject.getTrailPoints().isEmpty())
					{
						MessagesManager.showQuestion(this, getString(R.string.question_send_track), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MessagesManager.showToastMessage(MapScreen.this, R.string.please_wait, false);
								try{
									QuataDorService se = (QuataDorService)ServiceRunner.getInstance().getService();
									if(se != null)
									{
										// Set before sending so the reply from the wearable is
										// expected. It is cleared on failure so a later reply is
										// not mistaken for this one. When the service is null,
										// nothing is sent and the wait toast stays up.
										awaitingWearInfo = true;
										WearableObject wo = new WearableObject(gpxObject);
										// Tag 1234 identifies this object on the wearable side.
										wo.setTag(1234);
										se.getReceiverInterface().sendWearableObject(wo);
									}
								}catch(Exception ex)
								{
									ex.printStackTrace();
									MessagesManager.hideLastToastMessage();
									MessagesManager.showSimpleMessage(MapScreen.this, R.string.alert_sending_internal_error);
									awaitingWearInfo = false;
								}
								
							}
						}, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_gpx_object));
				}
				else if(mi.id.equals("SettingsStart"))
				{
					setResult(1006);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("SettingsDivers"))
				{
					setResult(1007);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("PrivacyPolicy"))
				{
					PrivacyPolicyUtils.showPrivacyPolicy(this);
				}
				else if(mi.id.equals("SettingsWeight"))
				{
					setResult(111);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("Debug"))
				{
					setResult(1008);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("SettingsTrailsDisplay"))
				{
					setResult(145);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("DownloadMapsForSityGuide"))
				{
					startTrailGuideMapsDownload();
				}
				else if(mi.id.equals("SettingsDemo"))
				{
					setResult(148);
					disablecompass = true;
					finish();
				}
				else if(mi.id.equals("SettingsBuy"))
				{
					redirectToStore(false);
				}
				else if(mi.id.equals("VLPAgenda"))
				{
					if(cm.isConnectionEnabled())
					{
						String loc = getString(R.string.current_language);
						String url = "https://agenda.example/?lang="+loc;
						Uri.Builder uri = new Uri.Builder();
						uri.appendQueryParameter("url", url);
						uri.appendQueryParameter("title", getString(R.string.vlp_agenda));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						i.setClassName(MapScreen.this, TabbedBrowserScreen.class.getName());
						i.setData(uri.build());
						startActivity(i);
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
				}
				else if(mi.id.equals("PrivacyPolicy"))
				{
					// Never reached, because the earlier PrivacyPolicy branch matches first.
					PrivacyPolicyUtils.showPrivacyPolicy(this);
				}
			}

		}
		else
		{
			// pos must be a valid index into S.places. idx keeps the row for the popup actions
			// built in initPopup.
			currentPlace = S.places.get(pos);
			idx = pos;

			initPopup();
			quickAction.show(view);
		}
	}
	
	private boolean needmapafterrefreshplaces;

	private void importGPXFiles()
	{
		// dial must already be created before import runs. The import runs off the UI thread, and
		// message 12 tells the handler it is finished. When handler is null, no completion message
		// is sent.
		dial.show();
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				GPXImporter.importGPXFiles();
				if(handler != null)
					handler.sendEmptyMessage(12);
			}
		});
		t.start();
	}

	private void loadMenu(String menuidentifier) {
		loadMenu(menuidentifier, true);
	}

	private ProgressDialog dial;
	int idx;

}
