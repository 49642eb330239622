package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.MenuAdapter;
import com.fenvelin.debug.Debug;
import com.fenvelin.displayables.FlagLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.Menu.MenuItemList;
import com.fenvelin.libs.Menu.MenuXmlParser;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.geo.CompassManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.places.PlacesTypesException;
import com.fenvelin.libs.places.PlacesTypesManager;
import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.fenvelin.libs.showcase.ShowCaser;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.fenvelin.libs.ui.CompassOrientationTextView;
import com.fenvelin.libs.ui.RoadbookOrientationImageView;
import com.fenvelin.libs.ui.ScaleBarView;
import com.fenvelin.libs.ui.WarningView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.service.ServiceEventListener;
import com.sity.R;
import com.quatador.libs.util.AndroidUtils;
import com.quatador.libs.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		View.OnLongClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener, ServiceEventListener,
		IVectorialMapListener, GMapListener, OnlineListener, MessagesActionListener {

	private MapScreen mContext;

	
	private GMapFragment mMapFragment;

	private GMap mMap;


	ImageButton btnBottomLeft;

	TextView cguLink;

	LinearLayout llLocationInProgress;

	LinearLayout llTopLeft, llTopRight, llBottomLeft, llBottomRight, llTopLeft2, llTopRight2, llBottomLeft2,
			llBottomRight2, ll3D, topBar, bottomBar, llZoom;

	private CompassOrientationTextView lblOrientation;
	private ImageView imgOrientation;
	private RoadbookOrientationImageView imgRoadbookOrientation;
	private int orientationStateOfMap;

	LinearLayout llmenuInterface;

	LinearLayout llPlaces;

	private FlagLayer mFlagLayer;

	private ScaleBarView mScaleBarView;

	ListView lv;

	MenuAdapter menuAdapter;

	TextView titleHeader;

	SeekBar seakerPlacesRadius;

	TextView tvPlacesRadius;

	Button bConvertToFlags;

	Button bViewOnMap;

	ImageButton btnRefreshPlaces;

	LinearLayout llPlacesInterface, llRedirectPlaces;

	private boolean blinkstate=false;


	ArrayList<MenuItemList> v;
	
	GPXObject gpxObject;

	private String chosenstoragepath;

	/**
	 * Switches the screen to a menu or starts a place search. The map bounds are saved first so
	 * returning to the map can restore them.
	 */
	private void loadMenu(final String menuidentifier, final boolean modifierhistorique) {

		saveMapBounds();

		((WarningView)findViewById(R.id.warningView)).setVisibility(View.GONE);
		
		// The current menu is set before the tabs are refreshed, because refreshBottomTabs reads
		// it to choose the highlighted tab.
		S.setCurrentMenu(menuidentifier, modifierhistorique);
		refreshBottomTabs();
		llLocationInProgress.setVisibility(View.GONE);
		lblOrientation.setVisibility(View.GONE);
		imgOrientation.setVisibility(View.GONE);
		imgRoadbookOrientation.setVisibility(View.GONE);

		// If the bars were hidden in fullscreen they are restored at once so the menu is
		// reachable.
		if (bottomBar.getVisibility() == View.GONE) {
			ToggleToolBarImmediate(true);
			if (!PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap"))
				ToggleActionButtonsImmediate();
		}

		MenuItemList menuitemdetails = MenuXmlParser.getInstance().getMenuItemDetails(menuidentifier);

		boolean specificactionprocessed = false;

		// pois_list is handled even though it is a section; any other entry reaches the place
		// search only when it is not a section and matches a known place prefix, otherwise it
		// falls through and is listed as a menu.
		if (menuidentifier.equals("pois_list") || !menuitemdetails.isSection) {

			specificactionprocessed = true;

			if (menuidentifier.equals("WikipediaList") || menuidentifier.startsWith("SityPlaces") || menuidentifier.startsWith("GPlace")) {


				if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

					String place_type;

					if (menuidentifier.equals("WikipediaList")) {
						place_type = "Wikipedia";
					} else {
						// The identifier is split on its prefix and the remainder is the place
						// type, cut at the first underscore; for example "GPlace" + "cafe_2" gives
						// "cafe". An identifier that is exactly the prefix yields an empty split
						// result and tmp[1] throws.
						String[] tmp;
						if (menuidentifier.startsWith("SityPlaces"))
							tmp = menuidentifier.split("SityPlaces");
						else
							tmp = menuidentifier.split("GPlace");
						// Splitting "GPlacecafe" on "GPlace" gives ["", "cafe"], so index 1 is the
						// text after the prefix.
						place_type = tmp[1];
						if (place_type.contains("_"))
							place_type = place_type.split("_")[0];
					}

					// A failure to set the type or start the search is only logged; the menu state
					// stays as already changed above.
					try {
						PlacesTypesManager ptm = PlacesTypesManager.getInstance();
						ptm.setCurrentPlacesType(place_type);
						S.dataSourceFlagType = S.DataSourceFlagType.Place;
						LaunchPlacesSearch();
					} catch (PlacesTypesException e) {
						e.printStackTrace();
					} catch (PlaceProviderException e) {
						e.printStackTrace();
					}

				} else
					MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));

			} else if (menuidentifier.equals("pois_list")) {

				if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

					S.dataSourceFlagType = S.DataSourceFlagType.Place;
					LaunchPlacesSearch();
				} else
					MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
			} else {
				// Not a place entry after all, so it is shown as an ordinary submenu below.
				specificactionprocessed = false;
			}

		}

		if (!specificactionprocessed) {

			llPlaces.setVisibility(View.GONE);

			v = MenuXmlParser.getInstance().getMenuItems(menuidentifier);

			if (menuidentifier.equalsIgnoreCase("SityGuides")) {

				// Without an open trail only the listed browsing and import entries survive; with
				// a trail open, the share and review entries are still dropped when the matching
				// app setting is false (both default to true).
				for (int i = 0; i < v.size(); i++) {

					if ((!isTrailOpen()
							&& !(v.get(i).id.equals("SitytourSityGuides")) && !(v.get(i).id.equals("NearbySityGuides"))
							&& !(v.get(i).id.equals("AllSityGuides")) && !(v.get(i).id.equals("MyLocalSityGuides"))
							&& !(v.get(i).id.equals("MyQuatadorSityGuides")) && !(v.get(i).id.equals("ImportSityGuides")) 

							&& !(v.get(i).id.equals("QRCodeSityGuide")))) {
						// Removing element i shifts the next item into slot i, so i is stepped
						// back to re-check that slot; without it every item after a removed one
						// would be skipped.
						v.remove(i);
						i--;
					}
					 else if (!ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true) && v.get(i).id.equals("SityGuideShare")) {
					 v.remove(i);
					 i--;
					 } else if (!ApplicationSettingsManager.getBooleanForSetting("rating_allowed", true) && v.get(i).id.equals("SityGuideReview")){
						v.remove(i);
						i--;
					}
				}
			}
			else if (menuidentifier.equalsIgnoreCase("ContextMenu")) {

				for (int i = 0; i < v.size(); i++) {

					// Guide entries need a loaded gpxObject, the Wikipedia toggle is hidden when
					// no place source is active, and the delete entry is hidden when there are no
					// flags.
					if (((v.get(i).id.contains("SityGuide")) && !(gpxObject != null))
							|| v.get(i).id.equals("WikipediaEnable") && S.dataSourceFlagType == S.DataSourceFlagType.None
							|| v.get(i).id.equals("DeleteFlags") && FlagsManager.getFlags().size() == 0) {
						v.remove(i);
						i--;
					}
				}
			}
			else if (menuidentifier.equalsIgnoreCase("Settings")) {

				for (int i = 0; i < v.size(); i++) {

					if (!ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true) && v.get(i).id.equals("AdviseApplication")) {
						v.remove(i);
						i--;
					}
				}
				// The Debug entry is appended only in debug builds, at the end of the settings
				// list.
				if (Debug.isDebug()) {
					MenuItemList mil = new MenuItemList();
					mil.id = "Debug";
					mil.Title = "Debug";
					mil.Desc = "";
					mil.isSection = false;
					mil.ResID = R.drawable.ic_menulist_settings_units;
					v.add(mil);
				}

			}
			else if (menuidentifier.equalsIgnoreCase("Flags")) {

				for (int i = 0; i < v.size(); i++) {

					// The preference defaults to true, so with nothing stored the Show entry is
					// removed and only Hide remains.
					boolean flagsVisibility = FenvelinApplication.getPreferences().getBoolean("flagsVisibility", true);
					if ((v.get(i).id.contains("ShowFlags") && flagsVisibility) || (v.get(i).id.contains("HideFlags") && !flagsVisibility)) {
						v.remove(i);
						i--;
					}
					
				}

			}

			else if (menuidentifier.equalsIgnoreCase("Extras")) {

				// IGN subscriptions and SityTour keep the VisitesPassion entries
				if ((ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr") || ApplicationSettingsManager
						.getStringForSetting("subscription_type_name").equals("ignbe")) || ApplicationSettingsManager.isSityTour())
					;
				else {

					// Without an IGN subscription or SityTour, every VisitesPassion entry is
					// removed.
					for (int i = 0; i < v.size(); i++) {

						if (v.get(i).id.contains("VisitesPassion")) {
							v.remove(i);
							i--;
						}
					}
				}

			}



			lv.setVisibility(View.VISIBLE);
			titleHeader.setVisibility(View.VISIBLE);
			mScaleBarView.setVisibility(View.GONE);
			llZoom.setVisibility(View.GONE);

			topBar.setVisibility(View.GONE);

			cguLink.setVisibility(View.GONE);

			menuAdapter = new MenuAdapter(v, this);

			llmenuInterface.setVisibility(View.VISIBLE);
			llPlacesInterface.setVisibility(View.VISIBLE);
			llRedirectPlaces.setVisibility(View.GONE);

			lv.setAdapter(menuAdapter);
			seakerPlacesRadius.setVisibility(View.GONE);
			tvPlacesRadius.setVisibility(View.GONE);
			bConvertToFlags.setVisibility(View.GONE);
			bViewOnMap.setVisibility(View.GONE);
			// The header text comes from the string resource named "MenuItemName" followed by the
			// menu identifier.
			titleHeader.setText(AndroidUtils.getStringRes("MenuItemName" + menuidentifier, mContext));

			hideActionButtons();

		}


	}

	private void showActionButtons() {
		llTopLeft.setVisibility(View.VISIBLE);
		llTopLeft2.setVisibility(View.VISIBLE);
		llTopRight.setVisibility(View.VISIBLE);
		llTopRight2.setVisibility(View.VISIBLE);
		if (!ApplicationSettingsManager.isSityTour()) {
			
			llBottomLeft.setVisibility(View.VISIBLE);
			// Recorder status 0 shows the record icon, 1 pause, anything else the counter; with
			// status 2 the bottom right buttons stay hidden, and the bottom left second button
			// only shows when a trail is open.
			if (TrackRecorder.getInstance().getCurrentStatus() != 2 || isTrailOpen()) {
				llBottomLeft2.setVisibility(View.VISIBLE);
			}
			if (TrackRecorder.getInstance().getCurrentStatus() != 2) {
				llBottomRight.setVisibility(View.VISIBLE);
				llBottomRight2.setVisibility(View.VISIBLE);
			}
		}
		if (TrackRecorder.getInstance().getCurrentStatus() == 0)
			btnBottomLeft.setImageResource(R.drawable.ic_counter_symbol_rec);
		else if (TrackRecorder.getInstance().getCurrentStatus() == 1)
			btnBottomLeft.setImageResource(R.drawable.ic_counter_symbol_pause);
		else
			btnBottomLeft.setImageResource(R.drawable.ic_counter);

		ll3D.setVisibility(View.VISIBLE);

	}

	private void hideActionButtons() {
		llTopLeft.setVisibility(View.GONE);
		llTopLeft2.setVisibility(View.GONE);
		llTopRight.setVisibility(View.GONE);
		llTopRight2.setVisibility(View.GONE);
		llBottomLeft.setVisibility(View.GONE);
		llBottomLeft2.setVisibility(View.GONE);
		llBottomRight.setVisibility(View.GONE);
		llBottomRight2.setVisibility(View.GONE);
		ll3D.setVisibility(View.GONE);
	}

	/**
	 * Returns the screen to the map: shows tips and the quick guide, highlights the Carte tab,
	 * restores map controls and restarts the place search when places are the active source.
	 */
	public void loadMap() {
		ReferenceLocation.referencelocationtype = 2;

		S.lastscreenismenu = false;
		
		int quickGuideMode = PreferencesManager.getInstance().getIntForPreference("quickGuideMode", 0);

		final float density = getResources().getDisplayMetrics().density;

		boolean hd_mode_enabled = PreferencesManager.getInstance().getBooleanForPreference("hd_tiles");

		boolean needs_show_tip_download_dtm = false;

		// The DTM download tip runs only outside SityTour, after the quick guide mode is set, and
		// when no DTM file exists; if it is shown the HD tip is held back so two tips never stack.
		if	(quickGuideMode != 0 && !DtmUtils.isExistingDtmFile() &&
				!ApplicationSettingsManager.isSityTour())
			needs_show_tip_download_dtm = MessagesManager.showTipIfNeeded(this, "download_dtm");

		if ((quickGuideMode != 0) && (density >= 1) && !hd_mode_enabled && !needs_show_tip_download_dtm) {
			MessagesManager.showTipIfNeeded(this, "hd_mode");
		}
		ShowCaser.getInstance().displayQuickGuideIfNeeded(this);
	
		S.setCurrentMenu("Carte", false);
		refreshBottomTabs();

		seakerPlacesRadius.setVisibility(View.GONE);
		tvPlacesRadius.setVisibility(View.GONE);
		bConvertToFlags.setVisibility(View.GONE);
		bViewOnMap.setVisibility(View.GONE);

		getWindowManager();


		topBar.setVisibility(View.VISIBLE);
		topBar.bringToFront();
		
		mMapFragment.setVisibility(View.VISIBLE);
		mScaleBarView.setVisibility(View.VISIBLE);


		// Update the scale bar shortly after the map is shown
		Timer scaleTimer = new Timer();
		// The scale is computed 50 ms later on the UI thread; before the map has a projection it
		// shows 0.
		scaleTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						int measurePixels = mScaleBarView.pixelsForMeasure();

						if (mMap.getProjection() != null)
							mScaleBarView.setMileage(mMap.getProjection().metersPerPixel() * measurePixels);
						else
							mScaleBarView.setMileage(0);
						mScaleBarView.invalidate();
					}
				});
			}
		}, 50);

		lv.setVisibility(View.GONE);
		titleHeader.setVisibility(View.GONE);
		topBar.setVisibility(View.VISIBLE);
		topBar.bringToFront();

		cguLink.setVisibility(View.VISIBLE);
		llZoom.setVisibility(View.VISIBLE);
		llmenuInterface.setVisibility(View.GONE);

		// The buttons are shown, hidden and shown again so they end up visible with the
		// recorder-dependent subset applied.
		showActionButtons();
		hideActionButtons();
		showActionButtons();

		updatePlacesButtonVisibility();

		updateFlagsVisibility();

		if (S.dataSourceFlagType == S.DataSourceFlagType.Place) {

			// The first time places are active the flag is stored before the tip, so the tip is
			// offered only once.
			if (!(PreferencesManager.getInstance().getBooleanForPreference("tip_pois_enabled_already_displayed"))){
				PreferencesManager.getInstance().putBooleanForPreference("tip_pois_enabled_already_displayed", true);
				MessagesManager.showTipIfNeeded(this, "pois_enabled");
			}
			PlacesSearch(true);

		} 
		
		// Fullscreen is re-entered when required; the action buttons stay unless the record-on-map
		// preference is off.
		if (S.mustBeFullScreen && !S.isFullscreen) {
			ToggleToolBar(true);
			if (!PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap"))
				forceToggleActionButtonsImmediate(false);
			else
				forceToggleActionButtonsImmediate(true);
		}

		refreshGPSIcon();

		Dispatcher.deleteTemporaryFiles();
		
		if (CompassManager.getInstance().isEnabled() && hasSufficientHeight()) {
			lblOrientation.setVisibility(View.VISIBLE);
			imgOrientation.setVisibility(View.VISIBLE);
			// Compass widgets appear only with the compass enabled and enough screen height.
			orientationStateOfMap = 3000;
		}
	}
	
	private void updateFlagsVisibility() {
		
		if (mFlagLayer != null)
		{
			boolean flagsVisibility = FenvelinApplication.getPreferences().getBoolean("flagsVisibility", true);
			mFlagLayer.setVisibility(flagsVisibility);
		}
	}

	/**
	 * Each tab is highlighted only when its name matches the current menu exactly; other menu
	 * names leave every tab unselected.
	 */
	private void refreshBottomTabs() {
		String name = S.getCurrentMenu();
		LinearLayout ll;
		ll = (LinearLayout) findViewById(R.id.menuCarte);
		if (name.equals("Carte")) {
			ll.setBackgroundResource(R.drawable.selector_tab_selected);
		} else {
			ll.setBackgroundResource(R.drawable.selector_tab);
		}

		ll = (LinearLayout) findViewById(R.id.menuRando);
		if (name.equals("SityGuides")) {
			ll.setBackgroundResource(R.drawable.selector_tab_selected);
		} else {
			ll.setBackgroundResource(R.drawable.selector_tab);
		}

		ll = (LinearLayout) findViewById(R.id.menuExtra);
		if (name.equals("Extras")) {
			ll.setBackgroundResource(R.drawable.selector_tab_selected);
		} else {
			ll.setBackgroundResource(R.drawable.selector_tab);
		}

		ll = (LinearLayout) findViewById(R.id.menuParam);
		if (name.equals("Settings")) {
			ll.setBackgroundResource(R.drawable.selector_tab_selected);
		} else {
			ll.setBackgroundResource(R.drawable.selector_tab);
		}
	}

	private void updatePlacesButtonVisibility() {

		if (S.dataSourceFlagType == S.DataSourceFlagType.Place) {
			llPlaces.setVisibility(View.VISIBLE);

			// While blinking, the icon alternates with the current place type's symbol; if that
			// lookup throws, a generic pin is used.
			if (blinkstate) {
				try {
					int resid = GenericPlaceProvider.ProviderFactory.getInstanceWithCurrentProvider().getSymbolResourceForCurrentPlaceType();
					btnRefreshPlaces.setImageResource(resid);
				} catch (Exception e) {
					btnRefreshPlaces.setImageResource(R.drawable.epingle);
				}

			} else {
				btnRefreshPlaces.setImageResource(R.drawable.ic_refresh_pois);
			}

		} else {
			llPlaces.setVisibility(View.GONE);
		}

	}

	private void showChangeStorageWarning() {

		String old_storage_path = StorageOptions.getCurrentStoragePath();
		if (old_storage_path == null)
			old_storage_path = getString(R.string.unknown);

		// A null current path is replaced by the "unknown" text, so it can never equal a chosen
		// folder.
		if (old_storage_path.equals(chosenstoragepath)) {
			MessagesManager.showSimpleMessage(this, R.string.identical_storage_location);
		} else {
			String message = getString(R.string.warning_change_storage_device);

			message = message.replace("FOLDER_NAME", S.getStorageDirName()).replace("OLD_STORAGE", old_storage_path);

			message = message.replace("NEW_STORAGE", chosenstoragepath);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(message).setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// After confirming, the new path is stored, the file database is
							// marked invalid and the app exits so it restarts on the new storage.
							StorageOptions.setCurrentStoragePath(chosenstoragepath);
							FilesDBManager.setDatabaseValid(false);
							appExit();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void chooseCustomStorageDirectory() {

		FileChooserDialog fcdialog;

		// On API 14 to 18 the chooser starts in /storage when that folder exists.
		if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19) {
			File start_dir = new File("/storage");

			if (start_dir.exists())
				fcdialog = new FileChooserDialog(this, start_dir.getAbsolutePath());
			else
				fcdialog = new FileChooserDialog(this);
		} else
			fcdialog = new FileChooserDialog(this);

		fcdialog.setFolderMode(true);
		fcdialog.setShowOnlySelectable(true);
		fcdialog.show();

		fcdialog.addListener(new FileChooserDialog.OnFileSelectedListener() {

			public void onFileSelected(Dialog source, File file) {
				source.hide();

				// When the storage folder itself is picked, its parent is kept so the folder name
				// is not doubled; an unwritable choice reopens the chooser.
				if (file.exists() && file.canRead() && file.canWrite() && FileUtils.isPathReallyWritable(file)) {
					if (file.getName().equals(S.getStorageDirName()))
						chosenstoragepath = file.getParent();
					else
						chosenstoragepath = file.getPath();

					GLog.i("storagepath", "chosenstoragepath=" + chosenstoragepath);
					showChangeStorageWarning();

				} else {
					Toast toast = Toast.makeText(source.getContext(), R.string.not_writable_storage_path, Toast.LENGTH_LONG);
					toast.show();
					chooseCustomStorageDirectory();
				}
			}

			public void onFileSelected(Dialog source, File folder, String name) {
			}
		});
	}

	private void showRouteToPlace(final GeoMarker p) {
		showRouteToPlace(p, false);
	}

	private void showRouteToPlace(final GeoMarker p, final boolean ignoretip) {

		// For that app identifier a tip is shown first, and it can call back with ignoretip set to
		// go on to the route.
		if (!ignoretip && ApplicationSettingsManager.getStringForSetting("app_identifier").equals("veloloisirprovence"))
			MessagesManager.showTipIfNeeded(this, "liaisons_vlp", this, p);
		else {
			FenvelinLocationManager lm = FenvelinLocationManager.getInstance();

			String url = "https://maps.google.com/maps?daddr=" + p.getLatitude() + "," + p.getLongitude();

			// The start point is added only with a valid last fix; without it the maps service
			// chooses the origin.
			if (lm.isLastLocationValid()) {
				url += "&saddr=" + lm.getLastlatitude() + "," + lm.getLastlongitude();
			}

			AndroidUtils.InvokeGoogleMapDirection(mContext, url);
		}
	}

}
