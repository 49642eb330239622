package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.MarkerLayer;
import com.fenvelin.displayables.NetworkLayer;
import com.fenvelin.displayables.RecordLayer;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.TextSpeaker;
import com.fenvelin.libs.TrailFollowingChecker;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.db.LayersManager;
import com.fenvelin.libs.db.VectorialMapDatabase;
import com.fenvelin.libs.geo.CompassManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.ConnectionErrorManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.maps.libs.CartoUtils;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.showcase.ShowCaser;
import com.fenvelin.libs.ui.MediaControllerView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.service.ServiceRunner;
import com.sity.R;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

public class MapScreen extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener,
        View.OnKeyListener, SeekBar.OnSeekBarChangeListener, ServiceEventListener,
        IVectorialMapListener, GMapListener, OnlineListener,
        MessagesActionListener {
    private MapScreen mContext;
    private Handler handler;
    private LinearLayout llTopRecordBar;
    private LinearLayout llBottomRecordBar;

    private BroadcastReceiver receiver;
    private TextView[] mWindowsLabel;
    private TextView[] mWindowsValue;
    private Timer timerRotation;
    private Timer recordtimer, batterytimer, alarmtimer, statustimer,
            triggerpoitimer;
    ArrayList<String> matches;

    private AlertDialog  recorderDialog;
    ImageButton btnTopLeft2;
    ImageView btnHome;

    private GMap mMap;
    private MarkerLayer mMarkerLayer;
    private TrailLayer mTrailLayer;
    private RecordLayer mRecordLayer;
    private NetworkLayer mNetworkLayer;

    private GMapFragment mMapFragment;


    /**
     * Read once when the activity is built. A non-numeric preference value throws
     * NumberFormatException at that point.
     */
    private final int MAP_TILT_VALUE_FOR_3D = Integer.parseInt(PreferencesManager.getInstance().getStringForPreference("map.3dButtonTiltFactor", "60"));

    boolean isActionButtonsToggled;
    boolean isInBackground;
    private boolean online;
    private boolean disablecompass;

    GPXObject gpxObject;

    Animation.AnimationListener actionButtonsShow;

    Animation.AnimationListener actionButtonsHide;

    public void addDirections(final GPXObject gpxo) {
        if(mMap.isUsable())
        {
            mTrailLayer = new TrailLayer(mMapFragment, gpxo.getTrailID(), gpxo);
            mTrailLayer.updateRendering();
            mTrailLayer.setMap(mMap);
        }

        final Vector<GeoPointer> geo = gpxo.getTrailPoints();
        ProjectionLocationManager projectionLocationManager = ProjectionLocationManager.getInstanceForPhoneAndTablet();
        projectionLocationManager.setTrailPoints(geo);
        BBOX bbox = gpxo.getBBox();
        projectionLocationManager.setBBox(new Bounds(bbox.xmin, bbox.xmax, bbox.ymin, bbox.ymax));
        RoadBookManager roadBookManager = RoadBookManager.getInstance();
        roadBookManager.setTrailPoints(geo);

        if (geo.size() > 0) {
            WindowManager w = getWindowManager();
            w.getDefaultDisplay();
            // The zoom level is only set for SityTour builds, and only when the trail must be
            // framed or no maximum zoom has been set yet.
            if (ApplicationSettingsManager.isSityTour() && (S.needCadrageRando || !ZoomLevelsManager.isMaxDownloadZoomLevelSet())) {
                double area_km2 = gpxo.getBBox().getAreaKm2();

                // Maximum download zoom is picked from the trail's bounding-box area: 5 km² gives
                // 18, 20 km² gives 17, and 30 km² or more gives 16.
                if (area_km2 < 7) {
                    ZoomLevelsManager.setMaxDownloadZoomLevel(18);
                } else if (area_km2 < 30) {
                    ZoomLevelsManager.setMaxDownloadZoomLevel(17);
                } else {
                    ZoomLevelsManager.setMaxDownloadZoomLevel(16);
                }
            }

            if(S.needCadrageRando)
            {
				// Flips the direction when it is false, so a newly framed trail is always followed
				// with the direction set to true.
				if(!projectionLocationManager.getFollowedDirection())
                    projectionLocationManager.invertFollowedDirection();

                UserReviews.setActiveTrailAlreadyReviewed(false);
                TrailFollowingChecker tfc = new TrailFollowingChecker((App)FenvelinApplication.getApplication(), 2, 6);
                tfc.resetAlarmCount();


                // With no language list, or an empty one, the device language is stored as the
                // trail language. No dialog is shown.
                if(gpxo.getAvailableLanguages() == null || gpxo.getAvailableLanguages().size() == 0) {
                    SharedPreferences settings = getSharedPreferences("PrefFile", 0);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("current_trail_language", Locale.getDefault().getLanguage());
                    edit.commit();

                    askDownloadTrailMapsIfNeeded();
                }
                else if(gpxo.getAvailableLanguages().size() == 1)
                {
                    SharedPreferences settings = getSharedPreferences("PrefFile", 0);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("current_trail_language", gpxo.getAvailableLanguages().get(0));
                    edit.commit();

                    askDownloadTrailMapsIfNeeded();
                }
				else {
                    //ask for a language
                    ArrayList<String> availablelanguages = gpxo.getAvailableLanguages();
                    ArrayList<String> friendlyavailablelanguages = new ArrayList<String>();

                    for(String language : availablelanguages)
                    {
                        // Looks for a string resource named after the language code plus "POI".
                        // When there is none (id 0), the raw code is listed instead.
                        int resid = this.getResources().getIdentifier(language+"POI", "string", getPackageName());
                        if(resid == 0)
                            friendlyavailablelanguages.add(language);
                        else
                        {
                            String friendlylanguagename = this.getString(resid);
                            friendlyavailablelanguages.add(friendlylanguagename);
                        }
                    }

                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // The friendly names keep the order of availablelanguages, so the index the
                    // user picks maps straight back to the language code.
                    ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, friendlyavailablelanguages);

                    // The dialog cannot be cancelled and nothing is preselected (-1), so the
                    // downloads prompt and the re-render only run once a language is chosen.
                    builder.setTitle(getString(R.string.message_choose_trail_guide_language)).setCancelable(false).setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int item) {
                            SharedPreferences settings = getSharedPreferences("PrefFile", 0);
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putString("current_trail_language", gpxo.getAvailableLanguages().get(item));
                            edit.commit();
                            dialog.dismiss();
                            askDownloadTrailMapsIfNeeded();
                            // mTrailLayer is only built when the map was usable in addDirections,
                            // so it may still be null here.
                            if(mTrailLayer != null){
                                mTrailLayer.updateRendering();
                            }
                        }
                    });
                    builder.create().show();
                }
            }

            this.getSharedPreferences("PrefFile", 0);
            S.currenttrailbbox = gpxo.getBBox();
            S.askforvoice = true;
            mMap.refresh();
            if(mTrailLayer != null){
                mTrailLayer.updateRendering();
            }
        }
    }
    public void askDownloadTrailMapsIfNeeded(){
        int currentlayer = FenvelinMapType.getCurrentMapTypeID();
        // On the "Android" identifier the prompt needs map type 1201; other identifiers skip that
        // check. It also needs a non-zero tile allowance and maps not yet downloaded for this
        // trail.
        if(S.askDownloadTrailMaps && (!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android") || currentlayer == 1201)
                && FilesDBManager.getMaximumMaptiles() > 0
                && !TrailMapsManager.isTrailMapsDownloaded(gpxObject.getTrailID()))
        {
            FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
            if(conn.isConnectionEnabled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if(conn.isWifiEnabled())
                    builder.setMessage(R.string.QuestionDownloadMaps);
                else
                    builder.setMessage(R.string.QuestionDownloadMapsNoWifi);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                boolean allowdownload = true;
                                // The online check is repeated after setOnlineMode, because
                                // switching may fail. If it does, online stays false and the
                                // download is not started.
                                if (!online) {
                                    // At least 10 units of free storage, as reported by
                                    // StorageManager, are needed before going online. Otherwise
                                    // the user is warned and nothing is downloaded.
                                    if (StorageManager.getFreeStorageSpace() >= 10) {
                                        if (!online) {
                                            setOnlineMode(true);
                                        }
                                        if (!online) {
                                            allowdownload = false;
                                        }
                                    } else {
                                        allowdownload = false;
                                        WarnNoFreeSpace();
                                    }
                                    // Message 1 is sent whenever the app was offline on entry,
                                    // whether or not switching online worked.
                                    if(handler != null)
                                        handler.sendEmptyMessage(1);
                                }

                                if(allowdownload)
                                    startTrailGuideMapsDownload();
                            }
                        });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        }

        if(S.askDownloadTrailMaps && ApplicationSettingsManager.getBooleanForSetting("use_sitytour_places", false))
        {
            MessagesManager.showTipIfNeeded(this, "convert_flags");
        }
        // The flag is cleared even when no dialog was shown, so the prompt and the tip come at
        // most once per time the flag is set.
        S.askDownloadTrailMaps = false;
    }
    private void startTrailGuideMapsDownload()
    {
        // Without Wi-Fi, all connections are allowed so the download can use mobile data the user
        // accepted in the dialog.
        ConnectionErrorManager.allconnectionsallowed = !FenvelinConnectivityManager.getInstance().isWifiEnabled();
        SharedPreferences settings = getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("ad_size", -1);
        edit.putBoolean("download_existing", false);
        edit.commit();
        // Result code 121 hands the download over to the caller, and this screen then finishes.
        // disablecompass makes onDestroy turn off the map compass, but only when a rotation timer
        // exists.
        setResult(121);
        disablecompass = true;
        finish();
    }
    private void showCompassScreen()
    {
        finish();
    }
    private void showMapNetworkScreen()
    {
        Intent it = new Intent(this, MapNetworkScreen.class);
        startActivity(it);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.instance().setScreenName(this);


        ServiceRunner.getInstance();
        ServiceRunner.getInstance().addServiceListener(this);

        VectorialMapDatabase.getInstance().getConnector().addListener(this);

        isInBackground = false;
        launchStatusTimer();
        // The refresh, follow and rotation timers only run while GPS following is on. Rotation is
        // skipped when compassMode is 1000.
        if(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")){
            launchRefreshMapTimer();
            launchFollowGPSTimer();
            if(PreferencesManager.getInstance().getIntForPreference("compassMode") != 1000)
                launchTimerRotation();
        }

        // Kept in step with onStop, which sets this back to false, so other code can tell whether
        // the map is in the foreground.
        PreferencesManager.getInstance().putBooleanForPreference("mapScreen.isOn", true);

    }
    /**
     * 3D mode is only a tilt: the configured factor when on, 0 when off.
     */
    private void refresh3DMode() {
        boolean mapIs3D = PreferencesManager.getInstance().getBooleanForPreference("map.is3d", false);
        if(mapIs3D)
            setMapTilt(MAP_TILT_VALUE_FOR_3D);
        else
            setMapTilt(0);
        refresh3DButton();
    }
    @Override
    protected void onResume() {
        super.onResume();
        GLog.i("event", "onresume");
        refresh3DMode();
        // Keeps the network overlay in step with the enabled layers. It is removed when none are
        // left, and created only when the map is usable.
        if(LayersManager.getInstance().getEnabledLayers().size()==0 && mNetworkLayer!=null)
        {
            mMap.removeOverlay(mNetworkLayer);
            mNetworkLayer = null;
        }
        else if (LayersManager.getInstance().getEnabledLayers().size()>0 && mNetworkLayer==null && mMap.isUsable())
        {
            mNetworkLayer = new NetworkLayer(mMap);
            mMap.addOverlay(mNetworkLayer);
        }
        if (mNetworkLayer!=null)
            mNetworkLayer.clearTileCache();
        updateChronoScreen();
        // Buttons are always hidden first, then shown again only when the current menu is the map.
        hideActionButtons();
        if (S.getCurrentMenu().equals("Carte"))
            showActionButtons();

        if (S.isFullscreen) {
            boolean check = PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap");
            if ( check ) {
                llTopRecordBar.setVisibility(View.VISIBLE);
                llBottomRecordBar.setVisibility(View.VISIBLE);
                // The animation-end listeners are called directly to apply the final shown or
                // hidden state with no animation. They must tolerate a null Animation.
                actionButtonsShow.onAnimationEnd(null);
                isActionButtonsToggled = false;
            } else {
                llTopRecordBar.setVisibility(View.INVISIBLE);
                llBottomRecordBar.setVisibility(View.INVISIBLE);
                actionButtonsHide.onAnimationEnd(null);
                isActionButtonsToggled = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ServiceRunner.getInstance().removeServiceListener(this);
        VectorialMapDatabase.getInstance().getConnector().removeListener(this);

        MessagesManager.hideLastToastMessage();
        isInBackground = true;
        stopFollowGPSTimer();
        stopRefreshMapTimer();
        stopTimerRotation();
        stopStatusTimer();
        PreferencesManager.getInstance().putBooleanForPreference("mapScreen.isOn", false);
    }
    private void updateChronoScreen() {

        // Exactly six measure windows are filled, so both arrays and the selected measures must
        // cover indices 0 to 5.
        for (int i = 0; i < 6; i++) {
            mWindowsLabel[i].setText(RecordMeasureManager.getInstance().getSelectedMeasure(i).getLabel());
            mWindowsValue[i].setText(RecordMeasureManager.getInstance().getSelectedMeasure(i).getValue());
        }

    }

    private void loadMapBounds() {
        int x0 = PreferencesManager.getInstance().getIntForPreference("x0", 0);
        int y0 = PreferencesManager.getInstance().getIntForPreference("y0", 0);
        double z0 = PreferencesManager.getInstance().getFloatForPreference("z0", 0f);
        // A zero zoom means no bounds were ever saved, because 0 is the default. The overview is
        // shown and saved at once, so the next load takes the other branch.
        if (z0 == 0) {
            //should display the default area
            goToOverview(false);
            saveMapBounds();
        } else {
            mMap.setZoom(z0);
            // The position is stored as pixel coordinates at the integer part of the zoom, so it
            // is converted back at that same truncated zoom. A zoom of 15.7 is saved and restored
            // with pixels at level 15.
            double[] latLng = CartoUtils.PixelToLatLng(new int[] { x0, y0 }, (int)z0);
            GLatLng newPos = new GLatLng(latLng[0], latLng[1]);

            mMap.goTo(newPos);
        }
    }

    /**
     * Nothing is saved until the map is ready, so earlier saved bounds are kept.
     */
    private void saveMapBounds() {
        if (mMap.isReady()) {
            SharedPreferences settings = this.getSharedPreferences("PrefFile", 0);
            SharedPreferences.Editor editor = settings.edit();
            float z0 = (float) mMap.getZoom();

            double latLng[] = {mMap.getCenter().getLatitude(), mMap.getCenter().getLongitude()};

            // Zoom is truncated to an int here to match loadMapBounds, which rebuilds the centre
            // with the same truncated level.
            int pixel[] = CartoUtils.LatLngToPixel(latLng, (int)z0);
            int x0 = pixel[0];
            int y0 = pixel[1];

            GLog.i("bounds", "x0="+x0);
            editor.putInt("x0", x0);
            editor.putInt("y0", y0);
            editor.putFloat("z0", z0);

            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Bounds are saved before any teardown, while the map can still report its centre and
        // zoom.
        saveMapBounds();

        // Clears the trail's point lists before dropping the reference, so their contents are
        // released even if the object is still held elsewhere.
        if (gpxObject != null) {
            gpxObject.getPoints().clear();
            gpxObject.clearTrailPoints();
            gpxObject = null;
        }

        stopFollowGPSTimer();
        stopSuspendFollowGPSTimer();
        stopRefreshMapTimer();

        OnlineManager.removeOnlineListener(this);

        if (timerRotation !=null)
        {
            stopTimerRotation();
            if (disablecompass) {
                PreferencesManager.getInstance().putBooleanForPreference("compass_enabled_on_map", false);
                CompassManager.getInstance().stopifneeded();
            }
        }

        if (statustimer != null) {
            statustimer.cancel();
            statustimer.purge();
            statustimer = null;
        }
        if (triggerpoitimer != null) {
            triggerpoitimer.cancel();
            triggerpoitimer.purge();
            triggerpoitimer = null;
        }
        if (recordtimer != null) {
            recordtimer.cancel();
            recordtimer.purge();
            recordtimer = null;
        }
        if (recordtimer != null) {
            recordtimer.cancel();
            recordtimer.purge();
            recordtimer = null;
        }
        if (alarmtimer != null) {
            alarmtimer.cancel();
            alarmtimer.purge();
            alarmtimer = null;
        }
        if (batterytimer != null) {
            batterytimer.cancel();
            batterytimer.purge();
            batterytimer = null;
        }
        if (mContext != null) {
            mContext = null;
        }
        if (recorderDialog != null) {
            recorderDialog = null;
        }
        if (handler != null) {
            handler = null;
        }
        if (matches != null) {
            matches.clear();
            matches = null;
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered.
        unregisterReceiver(receiver);
        MediaControllerView.clearAllMediaPlayers();
        if (mRecordLayer!=null)
            mRecordLayer.removeListeners();
        TextSpeaker.Destroy();
        if (ShowCaser.getInstance().isShowcaseShown())
            ShowCaser.getInstance().hideCurrentShowcase();
        super.onDestroy();
    }

    private void stopTimerRotation(){
        if (timerRotation != null) {
            timerRotation.cancel();
            timerRotation.purge();
            timerRotation = null;
        }
    }


    private void triggerPOI(int id) {
        if (mTrailLayer!=null && isTrailOpen())
            try {
                // The id is used as an index into the trail's points. A bad index or a point that
                // is not a PointOfInterest is caught and only logged.
                PointOfInterest  poi = (PointOfInterest) gpxObject.getPoints().get(id);
                AlertDialog poidialog = PointOfInterest.createAlertDialogForPOI(poi, this);
                // The chronometer is closed and notification 35200 is cancelled only when a dialog
                // was actually built for the point.
                if(poidialog != null) {
                    closeChrono();
                    NotificationManager nm = (NotificationManager)FenvelinApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(35200);
                    showPOIDialog(poidialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    private void showRouteToGuide()
    {
        if(gpxObject == null)
            MessagesManager.showSimpleMessage(this, R.string.MenuNoTrail);
        else
        {
            Vector<GeoPointer> points = gpxObject.getTrailPoints();
            if(points.size() > 0)
            {
                // Coordinates are stored in millionths of a degree, so 50123456 becomes 50.123456.
                double latitude = points.get(0).getLatitudeE6()/1000000d;
                double longitude = points.get(0).getLongitudeE6()/1000000d;
                // Directions go to the first trail point, which is the start of the trail.
                String url = "https://maps.google.com/maps?daddr="+latitude+","+longitude;

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                // Started with request code 129 so the result can be told apart in
                // onActivityResult.
                startActivityForResult(intent, 129);
            }
            else
                MessagesManager.showSimpleMessage(this, R.string.NoTrailPointForDirections);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnHome: {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getString(R.string.removeallmap));
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Places are only removed when a data source is set. The track is
                                // always removed and the flags hidden.
                                if(S.dataSourceFlagType != S.DataSourceFlagType.None){
                                    S.dataSourceFlagType = S.DataSourceFlagType.None;
                                    removePlaces(false);
                                }
                                removeTrack();
                                MapScreen.this.updatePlacesButtonVisibility();
                                MapScreen.this.setFlagsVisibility(false);
                            }
                        });
                builder.setNegativeButton(getString(R.string.no), null);
                builder.show();
                break;
            }
            case R.id.btnTopLeft2: {
                // Orientation mode can only be chosen while GPS following is on.
                if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
                    askForOrientationMode();
                }
                break;
            }
            default:
                break;
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    private void setFlagsVisibility(boolean visibility){
        PreferencesManager.getInstance().putBooleanForPreference("flagsVisibility", visibility);
        updateFlagsVisibility();
        mMap.refresh();
    }



    public boolean LaunchPlacesSearch(){
        FenvelinConnectivityManager cm = FenvelinConnectivityManager.getInstance();
        if(!cm.isConnectionEnabled()) {
            MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
        } else {
            // Old results are cleared only when a connection exists. Without one, the current
            // places stay on the map.
            S.places.clear();
            PlacesSearch(false);
        }
        return false;
	}
    private void updateMarkers(ArrayList<GeoMarker> markers){
        // The marker layer is created on first use. While the map is unusable the markers are
        // dropped, and the next call tries again.
        if(mMarkerLayer == null){
            if(!mMap.isUsable())
                return;
            mMarkerLayer = new MarkerLayer(mMap);
            mMap.addOverlay(mMarkerLayer);
        }

        GLog.i("markers","before addmarkers");

        mMarkerLayer.updateGeoMarkers(markers);

        GLog.i("markers","after addmarkers");
    }
    private void updatePlacesMarkers(){
        // Copies S.places into a new list, so the layer does not receive the shared list.
        ArrayList<GeoMarker> markers = new ArrayList<GeoMarker>();
        for(GeoMarker p : S.places){
            markers.add(p);
        }
        updateMarkers(markers);
    }

}
