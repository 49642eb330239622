package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.DebugLayer;
import com.fenvelin.displayables.LocationLayer;
import com.fenvelin.displayables.RecordLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.ui.CompassOrientationTextView;
import com.fenvelin.libs.ui.RoadbookOrientationImageView;
import com.fenvelin.libs.ui.ScaleBarView;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.service.ServiceEventListener;
import com.sity.R;
import com.quatador.libs.util.AndroidUtils;

import java.io.File;

public class MapScreen extends Activity implements View.OnClickListener,
AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener,
ServiceEventListener, IVectorialMapListener, GMapListener, OnlineListener,
MessagesActionListener  {

    private GMapFragment mMapFragment;
    private GMap mMap;
    GPXObject gpxObject;
    private BroadcastReceiver receiver;
    private ScaleBarView mScaleBarView;
    private boolean awaitingWearInfo;
    private TextView[] mWindowsLabel;
    private TextView[] mWindowsValue;
    private LocationLayer mLocationLayer;
    private RecordLayer mRecordLayer;
    private DebugLayer mDebugLayer;
    ListView lv;
    ImageButton btnGPS;
    ImageButton btnRefreshPlaces;
    ImageButton btn3D;
    ImageButton btnMoins;
    ImageButton btnPlus;
    LinearLayout llFullscreen;
    LinearLayout llGPS;
    LinearLayout llPlaces;
    LinearLayout topBar;
    LinearLayout bottomBar;
    LinearLayout llZoom;
    TextView titleHeader;
    TextView cguLink;
    ImageButton btnTopLeft;
    ImageButton btnTopLeft2;
    ImageButton btnTopRight;
    ImageButton btnTopRight2;
    ImageButton btnBottomLeft;
    ImageButton btnBottomLeft2;
    ImageButton btnBottomRight;
    ImageButton btnBottomRight2;
    LinearLayout llTopLeft;
    LinearLayout llTopLeft2;
    LinearLayout ll3D;
    LinearLayout llTopRight;
    LinearLayout llTopRight2;
    LinearLayout llBottomLeft;
    LinearLayout llBottomLeft2;
    LinearLayout llBottomRight;
    LinearLayout llBottomRight2;
    SeekBar seakerPlacesRadius;
    TextView tvPlacesRadius;
    LinearLayout zoomLayout;
    ImageButton btnFullscreen;
    Button bConvertToFlags;
    Button bViewOnMap;
    LinearLayout llLocationInProgress;
    private LinearLayout llTopRecordBar;
    private LinearLayout llBottomRecordBar;
    ImageView imgConnection;
    private ImageButton btnCompass;
    private ImageView imgOrientation;
    private CompassOrientationTextView lblOrientation;
    private RoadbookOrientationImageView imgRoadbookOrientation;
    private ProgressDialog dial;
    private boolean disablecompass;
    private boolean online;
    ImageView btnHome;
    private MapScreen mContext;
    LinearLayout llmenuInterface;
    LinearLayout llRedirectPlaces;
    LinearLayout llPlacesInterface;
    private View placeboAnimationView;
    private Handler handler;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACRAUtils.reportOnCreate(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.screen_map);

        llmenuInterface = (LinearLayout) findViewById(R.id.menuInterface);
        llPlacesInterface = (LinearLayout) findViewById(R.id.llPlacesInterface);
        llRedirectPlaces = (LinearLayout) findViewById(R.id.llRedirectPlaces);
        TextView tvPlacesRedirectLink = (TextView) findViewById(R.id.tvPlacesRedirectLink);
        tvPlacesRedirectLink.setOnClickListener(this);

        if (savedInstanceState != null) {
            awaitingWearInfo = savedInstanceState.getBoolean("awaitingWearInfo", false);
        }
        mContext = this;

        mMapFragment = (GMapFragment) getFragmentManager().findFragmentById(R.id.map);
        mMap = mMapFragment.getFenvelinMap();

        // 100dp of top and bottom padding keeps map content clear of the top and bottom bars drawn
        // over it.
        mMap.setPadding(0, DPI.toPixels(100.0f), 0, DPI.toPixels(100.0f));

        OnlineManager.addOnlineListener(this);
        // The "filter" preference is reset to empty on every creation of this screen.
        PreferencesManager.getInstance().putStringForPreference("filter", "");

        dial = new ProgressDialog(this);
        dial.setMessage(getString(R.string.please_wait));
        dial.setCancelable(false);

        // Pixel height of 55dp, used as the scale height offset
        float SCALE = getResources()
                .getDisplayMetrics().density;
        float valueDips = 55;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 55dp at density
        // 1.5 gives 82.5 + 0.5 = 83 px rather than 82.
        int valuePixels = (int) (valueDips * SCALE + 0.5f);
        S.scaleheightoffset = valuePixels;
        // Any "com.fenvelin.KILL_BROADCAST" closes this screen. The compass is flagged as disabled
        // first so it does no more work while finishing.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disablecompass = true;
                finish();
            }
        };
        // set the custom action
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenvelin.KILL_BROADCAST");

        // register the receiver
        this.registerReceiver(receiver, filter);

        // Without GPS following, the compass mode is forced back to 1000 on every start. The value
        // read a few steps below is then 1000 as well.
        if (!FenvelinApplication.getPreferences().getBoolean("gpsFollowingEnabled", false)) {
            // Reset the compass mode when GPS following is disabled
            PreferencesManager.getInstance().putIntForPreference("compassMode",
                    1000);
        }

        // A bare View is added to the root layout. It has no content of its own and only serves as
        // a target for animations.
        placeboAnimationView = new View(this);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.geomapactivity_layout);
        rl.addView(placeboAnimationView);

        if (PreferencesManager.getInstance().getBooleanForPreference("nosleep", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        zoomLayout = (LinearLayout) findViewById(R.id.zoomBtn);

        mWindowsLabel[0] = (TextView) findViewById(R.id.cpt_info1_label);
        mWindowsLabel[1] = (TextView) findViewById(R.id.cpt_info2_label);
        mWindowsLabel[2] = (TextView) findViewById(R.id.cpt_info3_label);
        mWindowsLabel[3] = (TextView) findViewById(R.id.cpt_info4_label);
        mWindowsLabel[4] = (TextView) findViewById(R.id.cpt_info5_label);
        mWindowsLabel[5] = (TextView) findViewById(R.id.cpt_info6_label);

        mWindowsValue[0] = (TextView) findViewById(R.id.cpt_info1_value);
        mWindowsValue[1] = (TextView) findViewById(R.id.cpt_info2_value);
        mWindowsValue[2] = (TextView) findViewById(R.id.cpt_info3_value);
        mWindowsValue[3] = (TextView) findViewById(R.id.cpt_info4_value);
        mWindowsValue[4] = (TextView) findViewById(R.id.cpt_info5_value);
        mWindowsValue[5] = (TextView) findViewById(R.id.cpt_info6_value);

        RecordMeasureManager.getInstance().loadConfig();
        llTopRecordBar = (LinearLayout) findViewById(R.id.recordTop);
        llBottomRecordBar = (LinearLayout) findViewById(R.id.recordBottom);

        mScaleBarView = (ScaleBarView) findViewById(R.id.scaleBarView);
        lblOrientation = (CompassOrientationTextView) findViewById(R.id.lblOrientation);
        imgOrientation = (ImageView) findViewById(R.id.imgOrientation);
        imgRoadbookOrientation = (RoadbookOrientationImageView) findViewById(R.id.imgRoadBookOrientation);
        // The listener is registered before the track, style and bounds are loaded, so it receives
        // the events those steps cause.
        mMap.addListener(this);
        setGeneralButtons();
        initPopup();
        checkMapStyle();
        checkTrack();
        // Overlays are only created when the map reports itself usable, so mLocationLayer,
        // mRecordLayer and mDebugLayer can stay null.
        if (mMap.isUsable()) {
            mLocationLayer = new LocationLayer(mMapFragment);
            mMap.addOverlay(mLocationLayer);
        }

        // A pending fit to the GPX track takes the place of restoring the saved bounds. The flag
        // is cleared right after so the fit happens once.
        if (S.needCadrageRando) {
            cadrageRando(gpxObject, false);
            S.needCadrageRando = false;
        } else {
            loadMapBounds();
        }
        // Online mode defaults to true when the preference was never set.
        online = PreferencesManager.getInstance().getBooleanForPreference("online", true);
        OnlineManager.setOnline(online);

        checkFollowGps();
        loadFlags();
        int compassMode = PreferencesManager.getInstance().getIntForPreference(
                "compassMode", 1000);
        onOrientationTypeChanged(compassMode, false, true);

        S.isGold = false;
        refreshBottomTabs();
        refreshGPSIcon();

        // Runs off the main thread and waits 2 s before touching storage, so the check does not
        // delay the first frame. mkdir() failing because the folder already exists is harmless,
        // since only canRead() decides the warning.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File root;
                try {
                    Thread.sleep(2000);
                    root = new File(
                            StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
                    root.mkdir();
                    if (!root.canRead()) {
                        Toast toast = Toast.makeText(mContext,
                                R.string.warning_unable_access_storage, Toast.LENGTH_LONG);
                        toast.setDuration(5000);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // handler is never assigned in this class, so this message is sent only when
                    // something else sets it.
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }).start();

        // In fullscreen on the "Carte" menu the map is not reloaded. Reference location type 2 is
        // set instead, and a places search runs only when places are the flag data source.
        if (S.getCurrentMenu().equals("Carte")) {
            if (!S.isFullscreen) {
                loadMap();
            } else {
                ReferenceLocation.referencelocationtype = 2;
                S.lastscreenismenu = false;
                updatePlacesButtonVisibility();
                if (S.dataSourceFlagType == S.DataSourceFlagType.Place) {
                    PlacesSearch(true);
                }
            }
        } else {
            loadMenu(S.getCurrentMenu(), false);
        }

        // Check for qrcode URL
        String qrCodeUrl = FenvelinApplication.getPreferences().getString("qrcode-url", "");
        // The stored QR URL is cleared and committed before it is acted on, so a finish() or a
        // browser launch below cannot leave it in place to be handled again on the next onCreate.
        SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
        ed.putString("qrcode-url", "");
        ed.commit();
        if (!qrCodeUrl.equals("")) {
            // Only URLs with the catalog prefix, over either scheme, are kept as the trails
            // catalog address. This screen then finishes with result 1010 so the caller can act on
            // it. Any other non-empty URL is opened in a browser and this screen stays open.
            if (qrCodeUrl.startsWith("http://qr.trailapp.example/q/") ||
                    qrCodeUrl.startsWith("https://qr.trailapp.example/q/")) {
                PreferencesManager.getInstance().putStringForPreference("trails_catalog_url",
                        qrCodeUrl);
                setResult(1010);
                finish();
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrCodeUrl));
                startActivity(browserIntent);
            }
        }

        updateFlagsVisibility();
        // Every known notification action removes both "notif-action" and "poi-id" before doing
        // its work, so each action runs once. An unrecognised action is left stored untouched.
        String action = FenvelinApplication.getPreferences().getString("notif-action", "");
        if (action.equals("showMap")) {
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
        } else if (action.equals("showAlarm")) {
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
            if (PreferencesManager.getInstance().getBooleanForPreference("alarm_popup") == true) {
                MessagesManager.showSimpleMessage(this, R.string.message_alarm);
            }
        } else if (action.equals("showLastAlarm")) {
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
            if (PreferencesManager.getInstance().getBooleanForPreference("alarm_popup") == true) {
                MessagesManager.showSimpleMessage(
                        this,
                        getString(R.string.message_alarm)
                        + "\n\n" + getString(R.string.message_alarm_norepeat));
            }
        } else if (action.equals("showPOI")) {
            // The POI id is read before the keys are removed, because removal would lose it. -1 is
            // passed on when the notification carried no id.
            int poiid = FenvelinApplication.getPreferences()
                    .getInt("poi-id", -1);
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
            triggerPOI(poiid);
        } else if (action.equals("showRecord")) {
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
            // Request code 129 is shared by both record actions. The photo variant differs only by
            // the "takePhotoImmediate" extra.
            Intent intent = new Intent(this, ChronoInfoScreen.class);
            startActivityForResult(intent, 129);

        } else if (action.equals("showRecordAndTakePhoto")) {
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
            Intent intent = new Intent(this, ChronoInfoScreen.class);
            intent.putExtra("takePhotoImmediate", true);
            startActivityForResult(intent, 129);
        }

        refresh3DMode();

        if (mMap.isUsable()) {
            mRecordLayer = new RecordLayer(mMap);
            mRecordLayer.updateRendering();
            mMap.addOverlay(mRecordLayer);
        }

        if (Boolean.valueOf(PreferencesManager.getInstance().getBooleanForPreference("showDebugTilesOnMap",false))) {
            if (mMap.isUsable()) {
                mDebugLayer = new DebugLayer(mMap);
                mMap.addOverlay(mDebugLayer);
            }
        }

        // The "googleMapReadyv11" flag is set only on a launch that has a connection. Until then,
        // every offline launch shows a dialog that cannot be cancelled and whose only button exits
        // the app. The orientation is locked first so a rotation cannot recreate the activity
        // under the dialog.
        if(PreferencesManager.getInstance().getBooleanForPreference("googleMapReadyv11",false) == false){
            if(FenvelinConnectivityManager.getInstance().isConnectionEnabled() == true){
                PreferencesManager.getInstance().putBooleanForPreference("googleMapReadyv11",true);
            }else{
                AndroidUtils.lockScreenOrientation(this);
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.error)
                        .setMessage(R.string.google_map_not_ready_without_connection)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                appExit();
                            }
                        }).create().show();
            }
        }
    }
    /**
     * Prefers the configured overview BBOX. An xmin of -9999 or a BBOX that does not parse falls
     * back to the configured zoom level and centre point.
     */
    private void goToOverview(boolean smooth){
        String overviewbboxstring = ApplicationSettingsManager.getStringForSetting("overview_bbox");
        BBOX overviewbbox = BBOX.parseBBOX(overviewbboxstring);
        if(overviewbbox != null && overviewbbox.xmin != -9999){
            goToBBOX(overviewbbox,smooth);
        }else{
            // The zoom is applied before the move so the map centres at the overview scale.
            mMap.setZoom(ApplicationSettingsManager.getIntForSetting("overview_zoom_level"));
            GLatLng latLng = new GLatLng(ApplicationSettingsManager.getDoubleForSetting("overview_latitude"),ApplicationSettingsManager.getDoubleForSetting("overview_longitude"));
            mMap.goTo(latLng);
        }
    }

    /**
     * Looks up and wires every control. Several fields are aliases of the same corner views:
     * btnGPS is btnTopLeft, btnCompass is btnTopLeft2, btnFullscreen is btnTopRight, llGPS is
     * llTopLeft and llFullscreen is llTopRight. Changing one of these changes the others.
     */
    private void setGeneralButtons() {

        cguLink = (TextView) findViewById(R.id.cgu_link);
        btnMoins = (ImageButton) findViewById(R.id.btnmoins);
        btnMoins.setOnClickListener(this);
        btnPlus = (ImageButton) findViewById(R.id.btnplus);
        btnPlus.setOnClickListener(this);
        btnTopLeft = (ImageButton) findViewById(R.id.btnTopLeft);
        btnTopLeft.setOnClickListener(this);
        // bringToFront() lifts the corner buttons and bars above the map fragment in their parent,
        // which keeps them visible and clickable.
        btnTopLeft.bringToFront();
        btnTopLeft2 = (ImageButton) findViewById(R.id.btnTopLeft2);
        btnTopLeft2.setOnClickListener(this);
        btnTopLeft2.bringToFront();
        btnTopRight = (ImageButton) findViewById(R.id.btnTopRight);
        btnTopRight.setOnClickListener(this);
        btnTopRight.bringToFront();
        btnTopRight2 = (ImageButton) findViewById(R.id.btnTopRight2);
        btnTopRight2.setOnClickListener(this);
        btnTopRight2.bringToFront();
        btnBottomLeft = (ImageButton) findViewById(R.id.btnBottomLeft);
        btnBottomLeft.setOnClickListener(this);
        btnBottomLeft.bringToFront();
        btnBottomLeft2 = (ImageButton) findViewById(R.id.btnBottomLeft2);
        btnBottomLeft2.setOnClickListener(this);
        btnBottomLeft2.bringToFront();
        btnBottomRight = (ImageButton) findViewById(R.id.btnBottomRight);
        btnBottomRight.setOnClickListener(this);
        btnBottomRight.bringToFront();
        btnBottomRight2 = (ImageButton) findViewById(R.id.btnBottomRight2);
        btnBottomRight2.setOnClickListener(this);
        btnBottomRight2.bringToFront();

        lv = (ListView) findViewById(R.id.listViewMenuItem);
        lv.setOnItemClickListener(this);


        LinearLayout ll = (LinearLayout) findViewById(R.id.menuCarte);
        ll.setOnClickListener(this);
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.menuMenu);
        ll1.setOnClickListener(this);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.menuExtra);
        ll2.setOnClickListener(this);
        LinearLayout ll3 = (LinearLayout) findViewById(R.id.menuParam);
        ll3.setOnClickListener(this);
        LinearLayout ll4 = (LinearLayout) findViewById(R.id.menuRando);
        ll4.setOnClickListener(this);
        LinearLayout ll5 = (LinearLayout) findViewById(R.id.menuHelp);
        ll5.setOnClickListener(this);
        LinearLayout ll6 = (LinearLayout) findViewById(R.id.menuMainView);
        ll6.setOnClickListener(this);
        LinearLayout ll7 = (LinearLayout) findViewById(R.id.menuSearch);
        ll7.setOnClickListener(this);
        LinearLayout ll8 = (LinearLayout) findViewById(R.id.menuMaptiles);
        ll8.setOnClickListener(this);
        LinearLayout ll9 = (LinearLayout) findViewById(R.id.menuDownload);
        ll9.setOnClickListener(this);
        LinearLayout ll10 = (LinearLayout) findViewById(R.id.menuOnlineOffline);
        ll10.setOnClickListener(this);

        btnRefreshPlaces = (ImageButton) findViewById(R.id.btnWikiScreen);
        btnRefreshPlaces.setOnClickListener(this);
        btnGPS = btnTopLeft;
        btnGPS.setOnClickListener(this);
        btn3D = (ImageButton) findViewById(R.id.btn3D);
        btn3D.setOnClickListener(this);
        btnCompass = btnTopLeft2;
        btnCompass.setOnClickListener(this);
        // The compass button also reacts to a long click, which onLongClick handles.
        btnCompass.setOnLongClickListener(this);
        topBar = (LinearLayout) findViewById(R.id.menuTop);
        topBar.bringToFront();
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        bottomBar.bringToFront();
        llPlaces = (LinearLayout) findViewById(R.id.layoutWikipedia);
        llPlaces.bringToFront();
        btnFullscreen = btnTopRight;
        imgConnection = (ImageView) findViewById(R.id.btnOnlineMode);
        btnHome = (ImageView) findViewById(R.id.btnHome);
        titleHeader = (TextView) findViewById(R.id.menuHeader);
        llZoom = (LinearLayout) findViewById(R.id.zoomBtn);


        llTopLeft = (LinearLayout) findViewById(R.id.layoutTopLeft);
        llTopLeft2 = (LinearLayout) findViewById(R.id.layoutTopLeft2);
        ll3D = (LinearLayout) findViewById(R.id.layout3D);
        llTopRight = (LinearLayout) findViewById(R.id.layoutTopRight);
        llTopRight2 = (LinearLayout) findViewById(R.id.layoutTopRight2);
        llBottomLeft = (LinearLayout) findViewById(R.id.layoutBottomLeft);
        llBottomLeft2 = (LinearLayout) findViewById(R.id.layoutBottomLeft2);
        llBottomRight = (LinearLayout) findViewById(R.id.layoutBottomRight);
        llBottomRight2 = (LinearLayout) findViewById(R.id.layoutBottomRight2);

        llGPS = llTopLeft;
        llFullscreen = llTopRight;
        llLocationInProgress = (LinearLayout) findViewById(R.id.llLocationInProgress);


        //On cache tous les boutons
        hideActionButtons();

        if(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled") == true){
            llTopLeft2.setVisibility(View.VISIBLE);
        }else{
            llTopLeft2.setVisibility(View.GONE);
        }


        seakerPlacesRadius = (SeekBar) findViewById(R.id.gplace_radius_seeker);
        // The radius seek bar starts at the saved radius, or at the app's default_places_radius
        // setting (5000 when that setting is absent).
        seakerPlacesRadius.setProgress(
                PreferencesManager.getInstance().getIntForPreference("places_search_radius",
                        ApplicationSettingsManager.getIntForSetting("default_places_radius", 5000)));
        seakerPlacesRadius.setOnSeekBarChangeListener(this);
        tvPlacesRadius = (TextView) findViewById(R.id.gplace_radius_text);

        bConvertToFlags = (Button) findViewById(R.id.btnConvertToFlags);
        bConvertToFlags.setOnClickListener(this);

        bViewOnMap = (Button) findViewById(R.id.btnViewOnMap);
        bViewOnMap.setOnClickListener(this);

        // When reopening in fullscreen on the map, the toolbar and action buttons are hidden at
        // once rather than animated.
        if (S.isFullscreen && S.getCurrentMenu().equals("Carte")) {
            ToggleToolBar(false);
            ToggleActionButtonsImmediate();
        }
    }

}
