/*
 * Runs the main map screen: it builds the map and its overlay layers (location, record, trail,
 * flags, place markers, network, debug), the tab bar and the side menu, then reacts to buttons,
 * menu rows, map callbacks and background-service events. UI work stays on the main thread, while
 * several java.util.Timer threads and short worker threads hand their results back through the
 * handler field, whose message codes are listed on it. Shared state lives mostly in the static S
 * object and in PreferencesManager keys such as gpsFollowingEnabled, compassMode, map.is3d and
 * selectedTrack. Many actions close the activity with setResult and finish so the caller opens the
 * next screen. appExit and loadMenu save the visible map area first so loadMapBounds can restore
 * it.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.MenuAdapter;
import com.fenvelin.animation.AnimUtility;
import com.fenvelin.communication.WearableObject;
import com.fenvelin.debug.Debug;
import com.fenvelin.displayables.DebugLayer;
import com.fenvelin.displayables.FlagLayer;
import com.fenvelin.displayables.LocationLayer;
import com.fenvelin.displayables.MarkerLayer;
import com.fenvelin.displayables.NetworkLayer;
import com.fenvelin.displayables.RecordLayer;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.GPXImporter;
import com.fenvelin.libs.Localizer;
import com.fenvelin.libs.Menu.MenuItemList;
import com.fenvelin.libs.Menu.MenuXmlParser;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.PrivacyPolicyUtils;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.TextSpeaker;
import com.fenvelin.libs.Toponym;
import com.fenvelin.libs.TrailFollowingChecker;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.UserIncidents;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.db.LayersManager;
import com.fenvelin.libs.db.VectorialMapDatabase;
import com.fenvelin.libs.geo.CompassManager;
import com.fenvelin.libs.managers.AbstractLocationManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.ConnectionErrorManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.FilesDBManager;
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
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.maps.compatibility.MaptilesProvider;
import com.fenvelin.libs.maps.compatibility.OSM;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.maps.libs.CartoUtils;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.places.PlacesTypesException;
import com.fenvelin.libs.places.PlacesTypesManager;
import com.fenvelin.libs.places.WikiPlace;
import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.fenvelin.libs.showcase.ShowCaser;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.tagpoint.FlagPoint;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.fenvelin.libs.ui.CompassOrientationTextView;
import com.fenvelin.libs.ui.MediaControllerView;
import com.fenvelin.libs.ui.RoadbookOrientationImageView;
import com.fenvelin.libs.ui.ScaleBarView;
import com.fenvelin.libs.ui.WarningView;
import com.fenvelin.libs.util.AndroidUtils;
import com.fenvelin.libs.util.CompileInfo;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.popup.ActionItem;
import com.fenvelin.popup.QuickAction;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.sub.AlarmSubservice;
import com.fenvelin.service.sub.CommunicationSubservice;
import com.fenvelin.sit.entities.Places;
import com.sity.R;
import com.quatador.libs.util.DateUtils;
import com.quatador.libs.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.garsario.app.browser.BrowserActivity;

/**
 * Activity showing the map and allowing navigation and interaction with the map.
 *
 * Map activity that also dispatches the side-menu entries. Many entries close the activity with a
 * numeric result code (for example 104, 118, 1006) and set disablecompass first, so the caller
 * decides which settings or feature screen opens next.
 */
public class MapScreen extends Activity implements View.OnClickListener,
AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener,
ServiceEventListener, IVectorialMapListener, GMapListener, OnlineListener,
MessagesActionListener  {

    private GMapFragment mMapFragment;
    private GMap mMap;
    GPXObject gpxObject;
    private BroadcastReceiver receiver;
    private ScaleBarView mScaleBarView;
    /**
     * Set when a trail is sent to the watch and read back from the saved state in onCreate;
     * onEvent clears it when the watch answers, and the sending branch clears it if sending
     * throws.
     */
    private boolean awaitingWearInfo;
    /**
     * Six label/value pairs, index 0 to 5, filled in onCreate and rewritten by updateChronoScreen
     * from RecordMeasureManager's selected measures of the same index, so the array size must
     * match that loop of 6.
     */
    private TextView[] mWindowsLabel = new TextView[6];
    private TextView[] mWindowsValue = new TextView[6];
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
    /**
     * Set just before finish on the paths that leave this screen, and by the kill broadcast;
     * onDestroy reads it to decide whether to stop the compass and clear "compass_enabled_on_map".
     */
    private boolean disablecompass;
    /**
     * Local copy of the online state that is also pushed to OnlineManager and the "online"
     * preference; setOnlineMode and onOnlineSwitch write it, and timer threads read it.
     */
    private boolean online;
    ImageView btnHome;
    /**
     * Same object as this, kept for use inside anonymous listeners; onDestroy sets it to null, so
     * a callback that runs after destruction sees null here.
     */
    private MapScreen mContext;
    LinearLayout llmenuInterface;
    LinearLayout llRedirectPlaces;
    LinearLayout llPlacesInterface;
    private View placeboAnimationView;
	/**
	 * Each timer field is non-null only while its timer is scheduled: the launch methods test for
	 * null so a second launch does not add a second timer, and the stop methods cancel and reset
	 * it to null.
	 */
	private Timer followgpstimer,statustimer,refreshmaptimer,zoomTimer, please_wait_timer, suspendfollowgpstimer;
	/**
	 * Created with the activity on the UI thread, so runnableZoomControl, posted here from
	 * zoomTimer's thread, runs on the UI thread.
	 */
	private Handler zoomHandler = new Handler();
	/**
	 * True while the zoom buttons and action buttons shown by a touch are visible; while it stays
	 * true onUserInteraction does not schedule zoomTimer again.
	 */
	boolean isShowZoom;
	private TrailLayer mTrailLayer;
	/**
	 * Tracks whether the top and bottom bars are shown; the toggle methods flip it together with
	 * S.isFullscreen, which holds the opposite value.
	 */
	boolean isToolbarVisible = true;
	/**
	 * True means the action buttons are currently hidden by a toggle, false means shown.
	 */
	boolean isActionButtonsToggled;
	
	/**
	 * Flipped on each status-timer tick (every 2 s); updatePlacesButtonVisibility alternates the
	 * places button icon on it.
	 */
	private boolean blinkstate=false;

	EditText et_latitude_decimal,et_longitude_decimal;
	EditText et_latitude_deg,et_latitude_min,et_latitude_sec;
	EditText et_longitude_deg,et_longitude_min,et_longitude_sec;
	Spinner sp_latitude_sign,sp_longitude_sign;
	
	/**
	 * Tilt used for 3D mode, read once when the activity object is built; the preference is stored
	 * as text with "60" as default, and Integer.parseInt throws for a value that is not a whole
	 * number.
	 */
	private final int MAP_TILT_VALUE_FOR_3D = Integer.parseInt(PreferencesManager.getInstance().getStringForPreference("map.3dButtonTiltFactor","60"));
	private AlertDialog addFlagByCoordinateDialog;
	private FlagLayer mFlagLayer;
	private AlertDialog userReviewDialog;
	private RatingBar ratingBarReview;
	private EditText etCommentReview;
	Button btnMore;
	GeoMarker currentMarker;
	/**
	 * When true, submitting a review quits the screen and skips the immediate upload thread.
	 */
	private boolean needsexitafterreview;

	private EditText searchBox;
	AlertDialog alertSearch;
	AlertDialog resultSearchVoice;
	ArrayList<String> matches;

	/**
	 * Results of the last place search; the chosen row index of the results dialog is used
	 * directly as an index into this list.
	 */
	private ArrayList<Toponym> toponyms;
	Button btncancelSearch;
	Button btnokSearch;
	ImageButton micro;

	/**
	 * Menu entries shown by the side list; loadMenu removes entries from the list it gets from
	 * MenuXmlParser before handing it to MenuAdapter.
	 */
	ArrayList<MenuItemList> v;
    private Timer timerRotation;
    /**
     * Timers cancelled and purged in onDestroy.
     */
    private Timer recordtimer, batterytimer, alarmtimer, triggerpoitimer;

    private AlertDialog  recorderDialog;
    private MarkerLayer mMarkerLayer;
    private NetworkLayer mNetworkLayer;
    /**
     * False between onStart and onStop, true after onStop.
     */
    boolean isInBackground;

	/**
	 * Storage folder picked by the user, set by the storage picker and by
	 * chooseCustomStorageDirectory, then read by showChangeStorageWarning and its OK button.
	 */
	private String chosenstoragepath;
	/**
	 * Place picked in the places list; the quick-action popup built by initPopup acts on it.
	 */
	private GeoMarker currentPlace;
	QuickAction quickAction;
	
	private boolean needmapafterrefreshplaces;
	int idx;
	private int orientationStateOfMap;

	MenuAdapter menuAdapter;

    /**
     * Coordinates and goto choice of the flag being named, held in fields because the name dialog
     * answers later, after addFlag(double, double, boolean) has returned.
     */
    private double latitudeofflagtoadd;
    private double longitudeofflagtoadd;
    private boolean gotoflagtoadd;
    /**
     * The single POI dialog on screen; showPOIDialog closes the previous one before storing a new
     * one.
     */
    AlertDialog poiDial;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ACRAUtils.reportOnCreate is called right after the superclass call, before any screen
        // setup that could throw.
        super.onCreate(savedInstanceState);
        ACRAUtils.reportOnCreate(this);

        // A window feature has to be requested before setContentView; the platform rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.screen_map);

        llmenuInterface = (LinearLayout) findViewById(R.id.menuInterface);
        llPlacesInterface = (LinearLayout) findViewById(R.id.llPlacesInterface);
        llRedirectPlaces = (LinearLayout) findViewById(R.id.llRedirectPlaces);
        TextView tvPlacesRedirectLink = (TextView) findViewById(R.id.tvPlacesRedirectLink);
        tvPlacesRedirectLink.setOnClickListener(this);

        // Only the watch-answer flag is restored from saved state; the rest of the screen state
        // comes from S and the preferences.
        if (savedInstanceState != null) {
            awaitingWearInfo = savedInstanceState.getBoolean("awaitingWearInfo", false);
        }
        mContext = this;

        mMapFragment = (GMapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Later steps check mMap.isUsable() before creating overlay layers, so a map that is not
        // usable leaves the layer fields null.
        mMap = mMapFragment.getFenvelinMap();

        // Padding of 100 dp at top and bottom, converted to pixels by DPI for the current screen.
        mMap.setPadding(0, DPI.toPixels(100.0f), 0, DPI.toPixels(100.0f));

        OnlineManager.addOnlineListener(this);
        // The "filter" preference is emptied on each creation of this screen.
        PreferencesManager.getInstance().putStringForPreference("filter", "");

        // One shared progress dialog: PlacesSearch and importGPXFiles show it, and the handler
        // dismisses it on messages 9, 10, 11 and 12. It cannot be cancelled by the user.
        dial = new ProgressDialog(this);
        dial.setMessage(getString(R.string.please_wait));
        dial.setCancelable(false);

        // Pixel height of 55dp, used as the scale height offset
        float SCALE = getResources()
                .getDisplayMetrics().density;
        float valueDips = 55;
        // Rounds 55 dp to pixels; with a density of 2.0 this gives 55 × 2.0 + 0.5 = 110.5,
        // truncated to 110 px.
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
        // The receiver registered right after this is unregistered in onDestroy; both calls have
        // to stay paired.
        filter.addAction("com.fenvelin.KILL_BROADCAST");

        // register the receiver
        this.registerReceiver(receiver, filter);

        // The reset leaves the 1000 mode in the preference, which onOrientationTypeChanged later
        // in this method reads back.
        if (!FenvelinApplication.getPreferences().getBoolean("gpsFollowingEnabled", false)) {
            // Reset the compass mode when GPS following is disabled
            PreferencesManager.getInstance().putIntForPreference("compassMode",
                    1000);
        }

        // A blank view added to the root layout of the screen.
        placeboAnimationView = new View(this);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.geomapactivity_layout);
        rl.addView(placeboAnimationView);

        // With the "nosleep" preference the window keeps the screen on while this screen is
        // visible.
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

        // Measure configuration has to be loaded before updateChronoScreen reads the selected
        // measures in onResume.
        RecordMeasureManager.getInstance().loadConfig();
        llTopRecordBar = (LinearLayout) findViewById(R.id.recordTop);
        llBottomRecordBar = (LinearLayout) findViewById(R.id.recordBottom);

        mScaleBarView = (ScaleBarView) findViewById(R.id.scaleBarView);
        lblOrientation = (CompassOrientationTextView) findViewById(R.id.lblOrientation);
        imgOrientation = (ImageView) findViewById(R.id.imgOrientation);
        imgRoadbookOrientation = (RoadbookOrientationImageView) findViewById(R.id.imgRoadBookOrientation);
        // Registering as map listener routes camera, touch and marker callbacks to the
        // GMapListener methods at the end of this class.
        mMap.addListener(this);
        // Order matters here: setGeneralButtons looks up cguLink and the buttons that
        // checkMapStyle, refreshGPSIcon and the toggles use afterwards, and checkTrack may set
        // S.needCadrageRando, which is tested a few lines below.
        setGeneralButtons();
        initPopup();
        checkMapStyle();
        checkTrack();
        // The location layer is created after checkTrack, so a trail layer added by addDirections
        // is created before it.
        if (mMap.isUsable()) {
            mLocationLayer = new LocationLayer(mMapFragment);
            mMap.addOverlay(mLocationLayer);
        }

        // Right after a GPX import the map is fitted to the trail once; otherwise the area saved
        // by saveMapBounds is restored.
        if (S.needCadrageRando) {
            cadrageRando(gpxObject, false);
            S.needCadrageRando = false;
        } else {
            loadMapBounds();
        }
        // The stored online choice, default true, is pushed to OnlineManager directly, without the
        // connection and server checks that setOnlineMode performs.
        online = PreferencesManager.getInstance().getBooleanForPreference("online", true);
        OnlineManager.setOnline(online);

        // checkFollowGps may call enableFollowGPS, which starts the follow and refresh timers
        // right away.
        checkFollowGps();
        loadFlags();
        // init=true applies the saved orientation mode without resetting the camera bearing, and
        // without a toast.
        int compassMode = PreferencesManager.getInstance().getIntForPreference(
                "compassMode", 1000);
        onOrientationTypeChanged(compassMode, false, true);

        S.isGold = false;
        refreshBottomTabs();
        refreshGPSIcon();

        // Storage check on a worker thread after a 2 s delay: it creates the app folder under the
        // current storage path and warns when it cannot be read.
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
                    // Any exception from this work posts message 2, and the handler shows the
                    // storage warning on the UI thread; the null test covers a screen already
                    // destroyed.
                    e.printStackTrace();
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }).start();

        // "Carte" is the identifier of the map view. In full screen the map is not reloaded, but
        // the reference location type and last-screen flag that loadMap would set are set here,
        // and places are searched again when they are on.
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
        // The stored scanned link is cleared before it is used, so it is handled on this creation
        // and not again.
        SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
        ed.putString("qrcode-url", "");
        ed.commit();
        if (!qrCodeUrl.equals("")) {
            // Links with the catalog prefix are stored as "trails_catalog_url" and handed to the
            // caller with result 1010; any other link opens through ACTION_VIEW.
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

        // Applies the saved flag visibility to the flag layer that loadFlags created earlier.
        updateFlagsVisibility();
        // A notification leaves an action name and a POI id in the preferences; each branch below
        // removes both keys before acting so the same notification is handled once.
        String action = FenvelinApplication.getPreferences().getString("notif-action", "");
        if (action.equals("showMap")) {
            ed = FenvelinApplication.getPreferences().edit();
            ed.remove("notif-action");
            ed.remove("poi-id");
            ed.commit();
        } else if (action.equals("showAlarm")) {
            // The alarm message is shown only when the "alarm_popup" preference is set; otherwise
            // the keys are just cleared.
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
            // The POI id has to be read before the keys are removed; -1 is returned when it is
            // missing, and triggerPOI then fails its list lookup inside its own try block.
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
            // Request code 129 marks the record screen; onActivityResult reacts to its result
            // codes 140, 141 and 105.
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

        // Applies the stored 2D/3D tilt and updates the 3D button icon.
        refresh3DMode();

        if (mMap.isUsable()) {
            mRecordLayer = new RecordLayer(mMap);
            mRecordLayer.updateRendering();
            mMap.addOverlay(mRecordLayer);
        }

        // The debug tile layer is added only when the "showDebugTilesOnMap" preference is set and
        // the map is usable.
        if (Boolean.valueOf(PreferencesManager.getInstance().getBooleanForPreference("showDebugTilesOnMap",false))) {
            if (mMap.isUsable()) {
                mDebugLayer = new DebugLayer(mMap);
                mMap.addOverlay(mDebugLayer);
            }
        }

        // First-run gate: once a connection has been seen, "googleMapReadyv11" is stored and this
        // check is skipped afterwards. Without a connection the orientation is locked and a dialog
        // that cannot be cancelled offers only OK, which quits through appExit.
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
     * Shows the overview area from the application settings; smooth is passed through to goToBBOX.
     */
    private void goToOverview(boolean smooth){
        // An "overview_bbox" setting that does not parse, or whose xmin is -9999, falls back to
        // the overview zoom level and centre settings.
        String overviewbboxstring = ApplicationSettingsManager.getStringForSetting("overview_bbox");
        BBOX overviewbbox = BBOX.parseBBOX(overviewbboxstring);
        if(overviewbbox != null && overviewbbox.xmin != -9999){
            goToBBOX(overviewbbox,smooth);
        }else{
            // The zoom is set before moving to the centre, so goTo keeps that zoom.
            mMap.setZoom(ApplicationSettingsManager.getIntForSetting("overview_zoom_level"));
            GLatLng latLng = new GLatLng(ApplicationSettingsManager.getDoubleForSetting("overview_latitude"),ApplicationSettingsManager.getDoubleForSetting("overview_longitude"));
            mMap.goTo(latLng);
        }
    }

    /**
     * Looks up the screen's views, attaches this activity as click listener, and sets the starting
     * visibility of the corner buttons.
     */
    private void setGeneralButtons() {

        // cguLink must be found here before checkMapStyle writes its text and size.
        cguLink = (TextView) findViewById(R.id.cgu_link);
        btnMoins = (ImageButton) findViewById(R.id.btnmoins);
        btnMoins.setOnClickListener(this);
        btnPlus = (ImageButton) findViewById(R.id.btnplus);
        btnPlus.setOnClickListener(this);
        btnTopLeft = (ImageButton) findViewById(R.id.btnTopLeft);
        btnTopLeft.setOnClickListener(this);
        // bringToFront keeps each corner button drawn above the map views that share its parent.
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

        // Menu rows are dispatched by onItemClick.
        lv = (ListView) findViewById(R.id.listViewMenuItem);
        lv.setOnItemClickListener(this);


        // The tab bar entries all route to onClick, which tells them apart by view id.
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

        // The places button keeps its own id, btnWikiScreen, which onClick uses to open the places
        // choice list.
        btnRefreshPlaces = (ImageButton) findViewById(R.id.btnWikiScreen);
        btnRefreshPlaces.setOnClickListener(this);
        // btnGPS is the same view as btnTopLeft, so onClick handles it under R.id.btnTopLeft;
        // setting the listener again changes nothing.
        btnGPS = btnTopLeft;
        btnGPS.setOnClickListener(this);
        btn3D = (ImageButton) findViewById(R.id.btn3D);
        btn3D.setOnClickListener(this);
        // The compass button is btnTopLeft2; a short press cycles the orientation mode in onClick
        // and a long press opens the mode list in onLongClick.
        btnCompass = btnTopLeft2;
        btnCompass.setOnClickListener(this);
        btnCompass.setOnLongClickListener(this);
        topBar = (LinearLayout) findViewById(R.id.menuTop);
        topBar.bringToFront();
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        bottomBar.bringToFront();
        llPlaces = (LinearLayout) findViewById(R.id.layoutWikipedia);
        llPlaces.bringToFront();
        // The full-screen toggle is the top-right button, handled in onClick as R.id.btnTopRight.
        btnFullscreen = btnTopRight;
        imgConnection = (ImageView) findViewById(R.id.btnOnlineMode);
        btnHome = (ImageView) findViewById(R.id.btnHome);
        btnHome.setOnLongClickListener(this);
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

        // llGPS and llFullscreen are other names for the top-left and top-right containers.
        llGPS = llTopLeft;
        llFullscreen = llTopRight;
        llLocationInProgress = (LinearLayout) findViewById(R.id.llLocationInProgress);


        //On cache tous les boutons
        hideActionButtons();

        // The second top-left slot, which holds the compass button, is visible only while GPS
        // following is on.
        if(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled") == true){
            llTopLeft2.setVisibility(View.VISIBLE);
        }else{
            llTopLeft2.setVisibility(View.GONE);
        }


        // The seek bar holds the search radius in metres, default from "default_places_radius" or
        // 5000; updatePlacesSearchRadiusText shows it in whole km, so 5000 reads "5 km" and 2500
        // reads "2 km".
        seakerPlacesRadius = (SeekBar) findViewById(R.id.gplace_radius_seeker);
        seakerPlacesRadius.setProgress(
                PreferencesManager.getInstance().getIntForPreference("places_search_radius",
                        ApplicationSettingsManager.getIntForSetting("default_places_radius", 5000)));
        seakerPlacesRadius.setOnSeekBarChangeListener(this);
        tvPlacesRadius = (TextView) findViewById(R.id.gplace_radius_text);

        bConvertToFlags = (Button) findViewById(R.id.btnConvertToFlags);
        bConvertToFlags.setOnClickListener(this);

        bViewOnMap = (Button) findViewById(R.id.btnViewOnMap);
        bViewOnMap.setOnClickListener(this);

        // A screen recreated in full screen hides the bars again; ToggleToolBar(false) also
        // records the choice in S.mustBeFullScreen.
        if (S.isFullscreen && S.getCurrentMenu().equals("Carte")) {
            ToggleToolBar(false);
            ToggleActionButtonsImmediate();
        }
    }
	
	/**
	 * Refreshes the "GPS" icon in the top bar.
	 */
	protected void refreshGPSIcon() {
		// TODO Optimize to avoid setting an icon if already set
		boolean gpsOkForOrientationArrow=false;
		// Picks the GPS icon from the location manager and the following preference: on when
		// started with a valid fix, an animated searching icon when started without one, and off
		// otherwise. Each case refreshes the location layer and, outside compass mode 1002, turns
		// its arrow to the GPS heading, because in 1002 timerRotation feeds it the compass
		// instead. It then sets the compass icon and the road-book arrow for the current
		// orientation mode.
		if (FenvelinLocationManager.getInstance().isStarted() && FenvelinLocationManager.getInstance().isLocationValid() && PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
			btnGPS.setImageResource(R.drawable.ic_gps_on);
			gpsOkForOrientationArrow=true;
			llLocationInProgress.setVisibility(View.GONE);

			if (this.mLocationLayer != null) {
				this.mLocationLayer.forceRefresh();
				int compassMode = PreferencesManager.getInstance().getIntForPreference("compassMode", 1000);
				if (compassMode != 1002) {
					this.mLocationLayer.setCurrentOrientation((float)FenvelinLocationManager.getInstance().getOrientation());
				}
			}

		} else if (FenvelinLocationManager.getInstance().isStarted() && !FenvelinLocationManager.getInstance().isLocationValid() && PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")){
			// The cast assumes ic_gps_searching is an AnimationDrawable; stopping it before
			// starting restarts the frame sequence from its first frame.
			btnGPS.setImageResource(R.drawable.ic_gps_searching);
			AnimationDrawable gpsAnimation=(AnimationDrawable)btnGPS.getDrawable();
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

			// Neither started-and-following case applies: either location is stopped or following
			// is off.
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
		// The road-book arrow shows only with a valid GPS fix, the map view on screen and the
		// "show_direction_arrow" preference set; setOrientationModeNorth gets false in mode 1001,
		// null in 1002 and true in the other modes.
		int orientationMode=PreferencesManager.getInstance().getIntForPreference("compassMode");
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
		// invalidate makes the arrow redraw with the mode just set.
		imgRoadbookOrientation.invalidate();
	}
	
	/**
	 * Toggles the toolbar.
	 * @param automatic Set to true if the toggle is triggered by a timed animation and not by a user interaction.
	 */
	private void ToggleToolBar(boolean automatic) {
		// Animates the bars away or back. S.mustBeFullScreen records only user choices (automatic
		// false), so loadMap can restore the user's full-screen choice after automatic toggles
		// from menus.
		GLog.d("Toggle", "ToggleToolbar");
		final float SCALE = getResources().getDisplayMetrics().density;
		int valueInDips;
		int i;
		// Hide path: the bars stay laid out while sliding out, and the toolBarHide listener on the
		// top animation sets them GONE and moves cguLink up once the animation ends.
		if (isToolbarVisible) {
			TranslateAnimation animTop = (TranslateAnimation)(AnimUtility.getTopToolBarHideAnimation(this.topBar));
			TranslateAnimation animBottom = (TranslateAnimation)(AnimUtility.getBottomToolBarHideAnimation(this.bottomBar, this.getWindowManager().getDefaultDisplay().getHeight()));
			// Only the top animation carries the end listener, so the end state is applied once
			// even though both bars animate.
			animTop.setAnimationListener(toolBarHide);
			
			bottomBar.startAnimation(animBottom);
			topBar.startAnimation(animTop);
			isToolbarVisible = false;
			S.isFullscreen= true;
			if (!automatic) S.mustBeFullScreen= true;
		}  else {
			// Show path: the bars are made visible and brought to front before sliding in; the
			// link under the top bar gets a top margin of 50 dp, for example 100 px at density
			// 2.0, which toolBarHide resets to 0.
			valueInDips=55;
			i = (int) (valueInDips * SCALE + 0.5f);
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.cguLink.getLayoutParams();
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
			// toolBarShow hides the record bars when the bars come back; the bottom animation's
			// listener does nothing.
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
		// Same state changes as ToggleToolBar with no animation; the end listeners are called
		// directly with null, so they must not use their argument.
		GLog.d("Toggle", "ToggleToolbarImmediate");
		final float SCALE = getResources().getDisplayMetrics().density;
		int valueInDips;
		int i;
		if (isToolbarVisible) {
			// Applies the hidden end state at once.
			toolBarHide.onAnimationEnd(null);
			isToolbarVisible = false;
			S.isFullscreen= true;
			if (!automatic) S.mustBeFullScreen= true;
		}  else {
			valueInDips=55;
			i = (int) (valueInDips * SCALE + 0.5f);
        	// Restores the 50 dp margin of the link below the top bar, as the animated path does.
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.cguLink.getLayoutParams();
        	lp.topMargin = (int) (50 * SCALE);
        	this.cguLink.setLayoutParams(lp);
        	bottomBar.setVisibility(View.VISIBLE);
    		bottomBar.bringToFront();
    		topBar.setVisibility(View.VISIBLE);
    		topBar.bringToFront();
    		// Applies the shown end state at once, which hides the record bars.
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
		// Flips the action buttons between shown and hidden through the same end listeners the
		// animations would use.
		GLog.d("Toggle", "ToggleActionButtonsImmediate");
		// false means the buttons are shown, so this call hides them.
		if (!isActionButtonsToggled) {
			actionButtonsHide.onAnimationEnd(null);
			isActionButtonsToggled = true;

		} else {
			actionButtonsShow.onAnimationEnd(null);
			isActionButtonsToggled = false;
		}
	}

	/**
	 * Sets a given state instead of flipping; show=true shows the buttons and records them as not
	 * hidden.
	 */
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
		// One status timer at a time; onStart launches it and onStop stops it.
		if (statustimer==null) {
			statustimer=new Timer("statustimer");
			// Ticks every 2 s from time 0 on the timer's own thread, so UI work is posted to the
			// handler as message 1 while mMap.refresh is called directly.
			statustimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.d("TIMER MAPSCREEN","timerStatus ticks!");
					blinkstate=!blinkstate;
					// With less than 10 free (megabytes, as WarnNoFreeSpace words it) while
					// online, the map goes offline and message 3 shows the warning on the UI
					// thread.
					if (online && StorageManager.getFreeStorageSpace(true) < 10) {
						setOnlineMode(false);
						if (handler!=null) handler.sendEmptyMessage(3);
					}
					handler.sendEmptyMessage(1);
					mMap.refresh();
					// Message 16 is sent only when the location manager reports a pending "GPS
					// provider disabled" warning, which that call also resets.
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
		// Follow-GPS ticks every 1 s; message 14 recentres the map on the fix when the location is
		// valid.
		if (followgpstimer==null) {
			GLog.i("Timer","Launching Follow GPS Timer");
			followgpstimer=new Timer("followgpstimer");
			// The schedule starts at 0, so the map recentres right away when following starts or
			// resumes.
			followgpstimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.d("TIMER MAPSCREEN","timerFollowGPS ticks!");
					if (handler!=null) handler.sendEmptyMessage(14);
				}
			}, 0, 1000);
		}
	}
	
	/**
	 * Also cancels a pending resume, so stopping following cannot be undone 5 s later by the
	 * suspend timer.
	 */
	private void stopFollowGPSTimer() {
		GLog.i("Timer","Stopping Follow GPS Timer");
		stopSuspendFollowGPSTimer();
		if (followgpstimer!=null) {
			followgpstimer.cancel();
			followgpstimer=null;
		}
	}
	
	/**
	 * Creates a one-shot resume 5 s later; callers stop any previous suspend timer first since
	 * this overwrites the field.
	 */
	private void launchSuspendFollowGPSTimer() {
		suspendfollowgpstimer=new Timer("suspendfollowgpstimer");
		// After 5 s the tick clears its own timer field and relaunches follow-GPS, which recentres
		// at once.
		suspendfollowgpstimer.schedule(new TimerTask() {
			@Override
			public void run() {
				stopSuspendFollowGPSTimer();
				launchFollowGPSTimer();
			}
		}, 5000);
	}
	
	/**
	 * Safe to call with no timer pending.
	 */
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
		// Following is resumed later only if it was active, either ticking or already suspended,
		// so a manual pan while not following starts nothing. Each pan restarts the 5 s wait: a
		// pan at 0 s resumes at 5 s, and a second pan at 3 s moves that to 8 s.
		boolean bRestart=(followgpstimer!=null||suspendfollowgpstimer!=null);
		stopFollowGPSTimer();
		stopSuspendFollowGPSTimer();
		// Both timers were stopped above, so exactly one suspend timer is pending afterwards.
		if (bRestart) {
			launchSuspendFollowGPSTimer();
		}
	}
	
	/**
	 * Launches the timer in charge of refreshing the map every second.
	 */
	private void launchRefreshMapTimer() {
		// Refreshes the map every 1 s while following; started with the follow timer.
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
	
	/**
	 * Stopped with following, in onStop and in onDestroy.
	 */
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
		// purge removes the cancelled tasks from the timer's queue.
		if (statustimer!=null) {
			statustimer.cancel();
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
		// Shows a toast when going online fails.
		setOnlineMode(b,true);
	}
	
	/**
	 * Sets the map in Online mode
	 * 
	 * @param b true to go in Online mode, false otherwise
	 * @param displaynoconnectionalert if true, a message is displayed if not connected to the internet or if the tile server is not ready
	 */
	public void setOnlineMode(boolean b,boolean displaynoconnectionalert) {
		// Going online needs both a network connection and a ready tile server; any failure leaves
		// the screen offline.
		if (b) {
			if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
				// checkServerReady runs on the caller's thread, which may be a timer thread when
				// called from the status timer or switchOnlineStatus.
				if (MaptilesProvider.checkServerReady()) {
			    online=true;
				}
				else
				{
					online=false;
					if (displaynoconnectionalert) {
						// Toasts are posted with runOnUiThread because this method is also called
						// from timer threads.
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
		// The final state is written to OnlineManager and the "online" preference in every case,
		// including a failed attempt.
		OnlineManager.setOnline(online);
		PreferencesManager.getInstance().putBooleanForPreference("online",online);
	}
	
	/**
	 * Runs on please_wait_timer's thread, so the online check does not block the UI.
	 */
	private void switchOnlineStatus() {
		// Fermeture de la notification 'chargement' s'il y a
		if (please_wait_timer != null) {
			// The timer repeats every second, so it is cancelled first to make this switch run
			// once.
			please_wait_timer.cancel();
			please_wait_timer = null;
		}
		// Gestion de l'espace disponible pour le telechargement
		
		if (online == true) {
			// Going offline is allowed at any time.
			setOnlineMode(!online);
		} else if (StorageManager.getFreeStorageSpace() >= 10) {
			// Going online needs at least 10 of free storage; below that only the warning is
			// shown.
			setOnlineMode(!online);
		} else 
		{
			WarnNoFreeSpace();
		}
		// Hides the "please wait" toast and posts message 1 to update the connection icon.
		MessagesManager.hideLastToastMessage();
		if (this.handler!=null) {
			handler.sendEmptyMessage(1);
		}
    }
	/**
	 * Callable from any thread: the message is built here and shown through runOnUiThread.
	 */
	private void WarnNoFreeSpace() {
		// The free space is truncated to a whole number, so 7.8 is shown as 7.
		int freespace = (int) StorageManager.getFreeStorageSpace();	
		final String message= getString(R.string.NotEnoughSpace)+"\n"+getString(R.string.FreeSpace)+ " " + freespace + " "+getString(R.string.word_megabyte)+"\n"+getString(R.string.needfreespace)+" 10 "+getString(R.string.word_megabyte);
		this.runOnUiThread(new Runnable() {
    		public void run() {
    			MessagesManager.showSimpleMessage(MapScreen.this, message);
    		}
    	});
	}
	
	/**
	 * Decides at creation whether to resume GPS following.
	 */
	private void checkFollowGps() {
		// Restauration 'following gps'
		SharedPreferences settings = getSharedPreferences("PrefFile",MODE_PRIVATE);

		// Maj bouton de suivi du Gps
		
		if(S.isFirstLaunchGps)
		{
			
			// On the first launch in this process the "listener" value of PrefFile decides, then
			// S.isFirstLaunchGps is cleared so later creations use "gpsFollowingEnabled".
			boolean mode = settings.getBoolean("listener", false);;	
		    if(mode)
		    {
		    	enableFollowGPS();
		    }
		    S.isFirstLaunchGps = false;
		}
		else
		{
			// enableFollowGPS also starts the timers when following is already enabled.
			if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled"))
				enableFollowGPS();
		}
	
		
	}
	
	/**
	 * Imports a GPX file waiting in "file_to_open", then restores the selected trail.
	 */
	private void checkTrack() {
		// Ouverture fichier GPX si appli lancée depuis un GPX
		PreferencesManager prefs=PreferencesManager.getInstance();
		// An empty path means no file is waiting.
		String path_file_to_open = prefs.getStringForPreference("file_to_open", "");
		if (!path_file_to_open.equals("")) {
			GLog.i("filetoopen","found file to open "+path_file_to_open);
			// importSingleGPXFile returns 0 on failure and otherwise the new trail's id.
			int imported_trail_id = GPXImporter.importSingleGPXFile(path_file_to_open);
			prefs.putStringForPreference("file_to_open", "");	
			// The pending path is cleared before this check, so a failing file is not retried on
			// the next creation.
			if (imported_trail_id == 0) 
			{		
				// Display failed
				GLog.i("filetoopen","import failed");
				MessagesManager.showSimpleMessage(MapScreen.this,R.string.MessageFailedOpeningGPXFile);
			} else {
				// Display success
				GLog.i("filetoopen","import succeeded");
				
				MessagesManager.showSimpleMessage(MapScreen.this,R.string.MessageOpenedGPXFile);
				// needCadrageRando asks onCreate and addDirections to frame and set up the new
				// trail once.
				S.needCadrageRando = true;
				prefs.putIntForPreference("selectedTrack", imported_trail_id);
				// The service may be absent; when present its alarm part reloads the current
				// track.
				QuataDorService se=(QuataDorService)ServiceRunner.getInstance().getService();
				if (se!=null) se.getAlarmInterface().refreshCurrentTrack();
				TrailLayer.clearPOIStatus();
	    	}
		}
		// A selected track of 0 means no trail.
		int track=prefs.getIntForPreference("selectedTrack",0);
		if (track!=0) { // Restauration d'une piste active
    		gpxObject=GPXUtils.retreiveObject(track);
    		// A selected id with no stored object is cleared by removeTrack instead of being
    		// drawn.
    		if (gpxObject==null) {
    			removeTrack();
    		} else {
    			AltitudeProfileScreen.smoothedTrail=null;
    			addDirections(gpxObject);
    		}
		}
	}
	
	/**
	 * Undoes everything tied to the open trail: download zoom cap, "selectedTrack" back to 0, the
	 * trail bounds in S, POI status, the trail layer, the service's current track, and the trail
	 * points of the projection and road-book managers.
	 */
	private void removeTrack() {
		ZoomLevelsManager.cancelMaxDownloadZoomLevel();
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
	
	/**
	 * Reads the open state from the preference rather than from gpxObject.
	 */
	private boolean isTrailOpen() {
		return PreferencesManager.getInstance().getIntForPreference("selectedTrack", 0) != 0;
	}

	/**
	 * Sets the attribution text and the base map type for the current map type id.
	 */
	private void checkMapStyle() {
		int chosenlayer = FenvelinMapType.getCurrentMapTypeID();
		String cgu_text;

		// Type 1204 uses a fixed OpenStreetMap attribution; others take the "cgu_text" setting.
		if (chosenlayer == 1204) {
			cgu_text = "\u00a9 OpenStreetMap contributors";
		} else {
			cgu_text = ApplicationSettingsManager.getStringForSetting("cgu_text");
		}

        // Long attribution texts get the smaller size: more than 20 characters uses 11, otherwise
        // 16, in sp as TextView.setTextSize takes them.
        if (cgu_text.length()>20) {
        	cguLink.setTextSize(11);
        } else {
        	cguLink.setTextSize(16);
        }
        cguLink.setText(cgu_text);
        cguLink.setOnClickListener(this);
		// The map type object is looked up by id and applied after the attribution is updated.
		BaseMapType bmt=OSM.getFenvelinMapObject(chosenlayer);
		mMap.setMapType(bmt);
	}
	
	/**
	 * Change GPS tracking status when the user presses the location button.
	 */
	private void switchGPSStatus() {
		// Toggles following from the preference; each branch updates the icon through
		// refreshGPSIcon.
		if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
    		disableFollowGPS();
	     } else {
	    	 enableFollowGPS();
	    }    					         
	        
	}
	
	/**
	 * Cycles 1000 → 1001 → 1002 → 1000 with a toast; any other stored value goes to 1000.
	 */
	private void switchOrientationMode() {
		int orientationMode=PreferencesManager.getInstance().getIntForPreference("compassMode");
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

		// Called by the platform before each touch or key is dispatched. On the map view the first
		// touch shows the zoom and action buttons and schedules runnableZoomControl; isShowZoom
		// then blocks rescheduling, so the controls hide 5 s after that first touch rather than
		// after the last one.
		if (!isShowZoom && S.getCurrentMenu().equals("Carte")) {
			showActionButtons();
			zoomLayout.setVisibility(View.VISIBLE);
			updatePlacesButtonVisibility();
			isShowZoom=true;
			// A timer left from an earlier showing is cancelled before a new one is made.
			if (zoomTimer!=null) {
				zoomTimer.cancel();
				zoomTimer.purge();
			}
			zoomTimer=new Timer();
			// First run after 5 s, repeating every 5 s; runnableZoomControl cancels the timer on
			// its first run.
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
		// Synchronized with set3D so the read and the write of "map.is3d" do not interleave.
		return PreferencesManager.getInstance().getBooleanForPreference("map.is3d",false);
	}

	/**
	 * Sets the tilt for 2D or 3D, stores the state and updates the button icon.
	 */
	private synchronized void set3D(boolean enabled) {
		boolean mapIs3D = is3D();
		GLog.i("gpsstatus","3D oldstatus="+mapIs3D);
		
		// newTilt stays 0 unless 3D is being turned on from 2D.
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

		// In orientation modes other than 1000 the tilt also goes through animateContinuous, the
		// same camera path timerRotation uses for the bearing.
		if (PreferencesManager.getInstance().getIntForPreference("compassMode")!=1000)
		{
			GCameraPosition pos = new GCameraPosition();
			pos.tilt = newTilt;
			mMap.animateContinuous(pos);
		}

		GLog.i("gpsstatus","3D newstatus="+enabled);
		// Stored after the tilt change so refresh3DMode reapplies it on the next resume.
		PreferencesManager.getInstance().putBooleanForPreference("map.is3d", enabled);
		refresh3DButton();
	}
	
	/**
	 * Log and apply; the value is in degrees as MAP_TILT_VALUE_FOR_3D is.
	 */
	private void setMapTilt(double tilt)
	{
		GLog.i("gpsstatus","tilt set to "+tilt);	
		mMap.setTilt(tilt);
	}

	/**
	 * Single click handler for the screen's buttons and the dialogs built by this class,
	 * dispatched by view id.
	 */
	public void onClick(View v) {

		// Clicks arriving while the activity is finishing are ignored.
		if (!isFinishing())
		{
			int id1 = v.getId();
			// Review dialog: the trail is the open one, or UserReviews.trail_for_rating when the
			// trail was just closed by "CloseSityGuide".
			if (id1 == R.id.bSubmitReview)
			{
					int trailid;
					if(gpxObject==null)
						trailid=UserReviews.trail_for_rating;
					else
						trailid=gpxObject.getTrailID();
					String comment=etCommentReview.getText().toString();
					// The rating is cast to int, so 3.5 stars becomes 3.
					int rating = (int) ratingBarReview.getRating();
					// An exception from addReview is reported as invalid characters and leaves the
					// dialog open; when the review was meant to end the session, the screen quits
					// in either case.
					try
					{
						UserReviews.addReview(trailid, rating, comment);
						if(gpxObject!=null)
							UserReviews.setActiveTrailAlreadyReviewed(true);
						// When staying on the screen, queued reviews and incidents are sent at
						// once on a separate thread.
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
					if(needsexitafterreview)
						appExit();
			}
			else if (id1 == R.id.bCancelReview)
			{
					userReviewDialog.dismiss();
			}
			else if (id1 == R.id.bOKAddFlagByCoordinate)
			{
					// Both coordinate forms are parsed, and exactly one must be valid: none valid
					// and both valid each give an error. Empty or non-numeric decimal fields throw
					// and leave decimalvalid false.
					double latitude_decimal=-1,longitude_decimal=-1;
					boolean decimalvalid=false;
					try {
						latitude_decimal = Double.parseDouble(et_latitude_decimal.getText().toString());
						longitude_decimal = Double.parseDouble(et_longitude_decimal.getText().toString());
						if(latitude_decimal >= -90 && latitude_decimal <=90 && longitude_decimal >= -180 && longitude_decimal <=180)
							decimalvalid=true;
					}
					catch (Exception e) { }
					
					// Degrees and minutes are required; seconds default to 0 when empty.
					double latitude_deg_min_sec=-1,longitude_deg_min_sec=-1;
					boolean deg_min_sec_valid=false;
					
					try {
						double latitude_deg = Double.parseDouble(et_latitude_deg.getText().toString());
						double latitude_min = Double.parseDouble(et_latitude_min.getText().toString());
						double latitude_sec =  0.0;
						try {
							latitude_sec = Double.parseDouble(et_latitude_sec.getText().toString());
						} catch (Exception e) { }
						// Example: 45°, 30′, 36″ gives 45 + 30/60 + 36/3600 = 45.51; spinner
						// position 1 (S or W) negates it to -45.51.
						latitude_deg_min_sec = latitude_min/60.0 + latitude_deg + latitude_sec/3600.0;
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
					
					// Valid means latitude within -90..90 and longitude within -180..180.
					if(!deg_min_sec_valid && !decimalvalid)
						MessagesManager.showSimpleMessage(mContext, R.string.error_no_valid_coordinate);
					else if(deg_min_sec_valid && decimalvalid)
						MessagesManager.showSimpleMessage(mContext, R.string.error_double_valid_coordinate);
					else
					{
						addFlagByCoordinateDialog.dismiss();
						double flaglatitude,flaglongitude;
						// The dialog is closed before addFlag opens the name dialog.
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
					// The attribution link opens TabbedBrowserScreen with the target URL and title
					// passed as query parameters of the intent data.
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
					// The compass button cycles modes only while following; otherwise it forces
					// north-up (1000).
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
					// Opening a menu tab clears the user's full-screen choice, so returning to the
					// map shows the bars.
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
					// Frames the open trail, else a recording of at least 2 points, else the
					// overview; following is stopped first so the follow timer does not pull the
					// map back.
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
					// In modes other than 1000 the new zoom is also fed to animateContinuous so
					// the rotation animation keeps it.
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
					// With recorder status 2 a message is shown instead; photo and POI capture
					// also need a valid fix.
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
							// runCapturePhotoImmediateState is stored as 1 before runCamScreen
							// closes the screen.
							SharedPreferences.Editor ed=FenvelinApplication.getPreferences().edit();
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
					// Toggles full screen; in full screen the record bars show when
					// "showRecordOnMap" is set, otherwise they are hidden and the action buttons
					// are toggled.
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
					// The map type screen returns under request code 2000, after which
					// onActivityResult reapplies the style.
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
					// Downloading first tries to go online; setOnlineMode may fail and leave
					// online false, which gives the offline message below.
					if(!online)
						setOnlineMode(true);
					if(online) {
						FenvelinConnectivityManager conn=FenvelinConnectivityManager.getInstance();
						if(conn.isConnectionEnabled())
						{
							// With no maptiles allowance outside SityTour the user is offered the
							// store instead of a download.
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
								// On Wi-Fi the download starts with mobile connections disallowed;
								// otherwise the user confirms first and mobile use is allowed.
								if(conn.isWifiEnabled())
								{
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
					// The switch runs on please_wait_timer's thread after the toast;
					// switchOnlineStatus cancels that timer on its first run.
					MessagesManager.showToastMessage(this, R.string.please_wait);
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
					// The box is closed before the confirmation; showPOIBox shows the delete
					// button for flags only, so currentMarker is a FlagPoint here.
					closePOIBox();
					new AlertDialog.Builder(this)
							.setMessage(R.string.ask_delete_flag)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									// The flag is removed from storage by id and from the layer by
									// marker.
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
					// Making a flag out of a place needs an account; without one the account offer
					// is shown.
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
					// Choices are matched by their localized text in the click listener, so each
					// text has to differ from the others.
					final ArrayList<String> choice_list = new ArrayList<String>();
	        		choice_list.add(getString(R.string.refresh_pois_on_map));
	       			choice_list.add(getString(R.string.show_list));
	       			choice_list.add(getString(R.string.convert_to_flags));
	        		choice_list.add(getString(R.string.disable_pois_on_map));
	        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        		@SuppressWarnings("unchecked")
					ListAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, choice_list);
	        		// No row is preselected (-1); each choice dismisses the list after acting.
	        		builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dialog, int item) {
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
					// The places list button converts and then returns to the map (backtomap
					// true).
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
					// The link under the places list retries the search with the other provider.
					switchToAlternatePlacesProvider();
			}
		}
	}
	
	/**
	 * Icon follows the stored "map.is3d" value, not the current tilt.
	 */
	private void refresh3DButton() {
		boolean mapIs3D = PreferencesManager.getInstance().getBooleanForPreference("map.is3d",false);
		if (mapIs3D)
			btn3D.setImageResource(R.drawable.ic_3d);
		else
			btn3D.setImageResource(R.drawable.ic_2d);	
	}

	/**
	 * Converts on please_wait_timer's thread after a toast; convertPlacesToFlags cancels the timer
	 * on its first run.
	 */
	private void launchConvertPlacesToFlags(final boolean backtomap) {
		if (!OfferSityAccountChecker.getInstance().checkHasSityAccount())
			OfferSityAccountChecker.getInstance().makeOffer(this);
		else
		{
			MessagesManager.showToastMessage(this, R.string.please_wait);
			// Starting at 0 lets the "please wait" toast appear before the work.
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
	 * once, then has every place in S.places added as a flag on the UI thread.
	 */
	private void convertPlacesToFlags(boolean backtomap) {
		if (please_wait_timer != null)
		{
			please_wait_timer.cancel();
			please_wait_timer = null;
		}

		// Flags are added on the UI thread since addFlag touches the flag layer; with no places
		// nothing is added.
		runOnUiThread(new Runnable() {
			public void run() {
				if (S.places!=null)
				{
					for(GeoMarker place : S.places)
					{
						addFlag(place, false);
					}
				}
			}
		});
		// Message 17 reloads the map view when the caller asked to return to it.
		MessagesManager.hideLastToastMessage();
		if (backtomap && handler != null)
			handler.sendEmptyMessage(17);
	}

	
	/**
	 * SityTour builds offer the store instead of the recorder.
	 */
	private void menuRecordPressed() {
		if (ApplicationSettingsManager.isSityTour()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.RecorderUnavailableSityTour);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AndroidUtils.InvokeMarket(
									mContext,
									"market://search?q=fenvelin");
						}
					});
			builder.setNegativeButton(R.string.no, null);
			builder.show();

		} else {
			// Request code 129 lets onActivityResult handle the record screen's result codes.
			Intent intent = new Intent(this, ChronoInfoScreen.class);
			startActivityForResult(intent, 129);
		}
	}

	/**
	 * Reloads only when another view is shown.
	 */
	private void menuMapPressed() {
		if (!S.getCurrentMenu().equals("Carte")) {
			loadMap();
		}
	}

	/**
	 * With the server ready the screen closes with result 115 through showBuyScreen.
	 */
	private void launchMapsDownload() {
		if (MaptilesProvider.checkServerReady()) {
			showBuyScreen();
		} else {
			MessagesManager.showSimpleMessage(this,
					R.string.alert_geoportail_server_not_ready);
		}
	}

	/**
	 * Builds the search dialog unless one is already showing; needs a connection.
	 */
	private void search() {
		if (alertSearch == null || !alertSearch.isShowing()) {
			if (FenvelinConnectivityManager.getInstance()
					.isConnectionEnabled()) {
				// Orientation stays locked while searching and is unlocked by the dismiss
				// listeners of the search and result dialogs.
				AndroidUtils.lockScreenOrientation(this);
				PackageManager pm = getPackageManager();
				// The voice button is hidden when no activity answers the speech-recognition
				// intent.
				List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.searchbox, null);
				micro = (ImageButton) layout.findViewById(R.id.btnVoice);

				searchBox = (EditText) layout.findViewById(R.id.textSearch);
				searchBox.setOnKeyListener(this);
				if (activities.size() != 0) {
					micro.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startVoiceRecognitionActivity();
						}
					});
				} else {
					micro.setVisibility(View.GONE);
				}

				btnokSearch = (Button) layout.findViewById(R.id.btnSearch);
				btnokSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						searchLocation();
					}
				});

				btncancelSearch = (Button) layout
						.findViewById(R.id.btnCancelSearch);
				btncancelSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertSearch.dismiss();
					}
				});

				builder.setView(layout);
				alertSearch = builder.create();
				// Dismissing without a search unlocks orientation; searchLocation() removes this
				// listener first so the lock carries over to the results.
				alertSearch
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								AndroidUtils.unlockScreenOrientation(mContext);
							}
						});
				alertSearch.show();
			} else {
				// Pas de connexion
				Toast.makeText(this, R.string.alert_no_internet_connection,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Results come back under request code 1234.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.VoiceDialogSentence));
		startActivityForResult(intent, 1234);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Voice results are listed, and the chosen phrase is searched with searchLocation(String).
		if (requestCode == 1234) {
			if (resultCode == RESULT_OK) {
				// return list of matching Strings.
				matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				// matches is kept in a field because the choice listener reads it after this
				// method returns.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String[] mArray = new String[matches.size()];
				for (int i = 0; i < matches.size(); i++) {
					mArray[i] = matches.get(i);
				}
				ListAdapter listAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, mArray);
				builder.setTitle(R.string.title_search_place);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(listAdapter, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									final int which) {
								searchLocation(matches.get(which));
								dialog.dismiss();
							}
						});
				resultSearchVoice = builder.create();
				resultSearchVoice.show();
			}

			else if (resultCode != RESULT_CANCELED) {
				// A cancelled recognition is silent; other failures show a toast.
				Toast.makeText(this, R.string.VoiceBadResult, Toast.LENGTH_LONG)
						.show();
			}
		} else if (requestCode == 129
				&& resultCode == 141)
		{
			// Result codes 141 (photo) and 140 (POI) from the record screen pass through
			// runCamScreen or runPOIScreen, which close this screen too.
			runCamScreen(true);
		}

		else if (requestCode == 129
				&& resultCode == 140)
		{
			runPOIScreen(true);
		}

		else if (requestCode == 129
				&& resultCode == 105)
		{
			// Saving and sending needs an account: the caller opens the account screen.
			setResult(105);
			// The compass flag is set before finishing, as on the other exit paths.
			disablecompass = true;
			finish();
		} else if (requestCode == 2000) {
			// After the map type screen the attribution and map type are reapplied.
			checkMapStyle();
			mMap.refresh();
		}

		// A cancelled result for request code 5679 quits the screen.
		if (requestCode == 5679 && resultCode == RESULT_CANCELED) {
			appExit();
		}

		// The superclass call runs for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds a recorder POI at the current fix and closes the screen with result 140.
	 */
	private void runPOIScreen(boolean fromCounter) {
		PointOfInterest p = new PointOfInterest();
		double x = FenvelinLocationManager.getInstance().getLongitude();
		double y = FenvelinLocationManager.getInstance().getLatitude();
		int id = TrackRecorder.getInstance().getLastIdPOI();
		// Coordinates are stored scaled by 1e6, so 45.123456 becomes 45123456.0.
		p.setLat(y * 1e6);
		p.setLongitude(x * 1e6);
		// Named from the last POI id plus one, so with last id 4 it becomes "Point 5".
		p.addName("all", "Point " + (id + 1));
		p.addDesc("all", "");
		p.setType("recorder");
		p.idRecorder = id + 1;
		TrackRecorder.getInstance().addPOI(p);
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		// The index of the new POI and the newPOI flag in PrefFile tell the caller which POI to
		// open; ScreenOnlyPOI is false here and true in runCamScreen.
		editor.putInt("indexPOI", TrackRecorder.getInstance().POIS.size() - 1);
		editor.putInt("newPOI", 1);
		editor.putBoolean("ScreenOnlyPOI", false);
		editor.commit();

		// Coming from the map, the result carries the extra "from"=1; coming from the record
		// screen it has no data.
		if (!fromCounter) {
			Intent data = new Intent();
			data.putExtra("from", 1);
			setResult(140, data);
		} else {
			setResult(140);
		}
		disablecompass = true;
		finish();
	}

	/**
	 * Same as runPOIScreen but for a photo.
	 */
	private void runCamScreen(boolean fromCounter) {
		PointOfInterest p = new PointOfInterest();
		double x = FenvelinLocationManager.getInstance().getLongitude();
		double y = FenvelinLocationManager.getInstance().getLatitude();
		int id = TrackRecorder.getInstance().getLastIdPOI();
		p.setLat(y * 1e6);
		p.setLongitude(x * 1e6);
		p.addName("all", "Point " + (id + 1));
		p.addDesc("all", "");
		p.setType("recorder");
		p.idRecorder = id + 1;
		TrackRecorder.getInstance().addPOI(p);
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("indexPOI", TrackRecorder.getInstance().POIS.size() - 1);
		editor.putInt("newPOI", 1);
		// ScreenOnlyPOI true marks the photo case for the caller.
		editor.putBoolean("ScreenOnlyPOI", true);
		editor.commit();
		MessagesManager.showToastMessage(this, R.string.please_wait);

		if (!fromCounter) {
			Intent data = new Intent();
			data.putExtra("from", 1);
			setResult(140, data);
		} else {
			setResult(140);
		}
		disablecompass = true;
		finish();
	}

	/**
	 * Closes with result 100000 plus the selected trail id, so trail 42 gives 100042.
	 */
	public void showTrackScreen() {
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
		int track = settings.getInt("selectedTrack", 0);
		if (track != 0) {
			// Reads "selectedTrack" from PrefFile.
			setResult(100000 + track);
			disablecompass = true;
			finish();
		} else {
			MessagesManager.showSimpleMessage(this, R.string.MenuNoTrail);
		}
	}

	/**
	 * Search from the dialog's text box.
	 */
	public void searchLocation() {
		String location = searchBox.getText().toString();
		// The dismiss listener is removed first so dismissing does not unlock orientation before
		// the results dialog opens.
		alertSearch.setOnDismissListener(null);
		alertSearch.dismiss();
		searchLocation(location);
	}

	/**
	 * Looks the text up with Localizer and lists the matches; a null answer means nothing was
	 * found and unlocks orientation.
	 */
	public void searchLocation(String location) {
		toponyms = Localizer.findLocation(location);
		// An empty, non-null list still opens the results dialog, with no rows.
		if (toponyms == null) {
			Toast.makeText(this, R.string.alert_no_toponym_found,
					Toast.LENGTH_LONG).show();
			AndroidUtils.unlockScreenOrientation(mContext);
		} else {
			// Row labels are the match names in the order Localizer returned them, so the row
			// index is the list index.
			String[] mArray = new String[toponyms.size()];
			for (int i = 0; i < toponyms.size(); i++) {
				mArray[i] = toponyms.get(i).getName();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ListAdapter listAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, mArray) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Get the current item from ListView
					View v = super.getView(position, convertView, parent);

					// Rows alternate white and pale green: even positions white, odd positions
					// green.
					int color1 = Color.rgb(255, 255, 255);
					int color2 = Color.rgb(220, 255, 220);

					if (position % 2 == 0) {
						v.setBackgroundColor(color1);
					} else {
						v.setBackgroundColor(color2);
					}
					return v;
				}
			};
			builder.setTitle(R.string.title_search_place)
					.setCancelable(false)
					.setSingleChoiceItems(listAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// Matches with no bbox are shown at zoom 15 on their point;
									// others are fitted to their bbox in 2D. Following is stopped
									// first in both cases.
									Toponym toponym = toponyms.get(item);
									BBOX bbox = toponym.getBbox();
									S.lastsearchbbox = bbox;
									S.displaylastsearchbbox = true;
									// The bbox, null or not, is kept in S with its display flag
									// set.
									if (bbox == null) {
										disableFollowGPS();
										goToLocation(toponym.getLatitude(),
												toponym.getLongitude(), 15);

									} else {
										disableFollowGPS();
										mMap.goTo(bbox);
										
										set3D(false);
									}
									dialog.dismiss();
									alertSearch.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AndroidUtils.unlockScreenOrientation(mContext);
				}
			});
			alert.show();
		}
	}

	/**
	 * Fits the box and drops to 2D.
	 */
	protected void goToBBOX(BBOX bbox, boolean smooth) {
		mMap.goTo(bbox);
		
		set3D(false);
	}

	/**
	 * Moves to the point at the given zoom with no animation.
	 */
	protected void goToLocation(double latitude, double longitude, int zoomLevel) {
		mMap.goTo(new GLatLng(latitude, longitude), zoomLevel);
	}

	/**
	 * In rotating modes the target goes through animateContinuous; in north-up mode the map jumps.
	 */
	protected void goToLocation(double latitude, double longitude) {
		if (PreferencesManager.getInstance().getIntForPreference(
				"compassMode") != 1000)
		{
			GCameraPosition pos = new GCameraPosition();
			pos.target = new GLatLng(latitude, longitude);
			mMap.animateContinuous(pos);
		} else {
			mMap.goTo(new GLatLng(latitude, longitude));
		}
	}

	/**
	 * Enter released in the search box starts the search when the dialog exists.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			if (alertSearch != null) {
				searchLocation();
			}
		}
		// false lets the key event continue through normal handling.
		return false;
	}

	/**
	 * Back, search, plus and minus are handled here; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {

		// Back first skips a showcase on screen; on the map it asks to quit, elsewhere it goes
		// back through the menu history.
		case KeyEvent.KEYCODE_BACK:
			if (ShowCaser.getInstance().isShowcaseShown()) {
				ShowCaser.getInstance().skipShowcase();
			} else {
				if (S.getCurrentMenu().equals("Carte")) {

					// Quitting offers a review when the open trail is a server trail (positive
					// id), not yet reviewed, and rating is allowed.
					if (gpxObject != null && gpxObject.getTrailID() > 0
							&& !UserReviews.hasActiveTrailAlreadyBeenReviewed()
							&& ApplicationSettingsManager.getBooleanForSetting(
									"rating_allowed", true)) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.quit_title)
								.setMessage(R.string.quit_message_with_comment)
								.setPositiveButton(R.string.quit_title,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												appExit();
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.setNeutralButton(
										getString(R.string.word_note),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												showUserReviewDialog();
											}
										}).show();
					} else {
						new AlertDialog.Builder(this)
								.setTitle(R.string.quit_title)
								.setMessage(R.string.quit_message)
								.setPositiveButton(R.string.quit_title,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												appExit();
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.show();
					}
				} else {
					// With no menu history, the welcome screen or the map is shown depending on
					// S.lastscreenismenu.
					String lastmenu = S.popLastMenu();
					if (lastmenu == null) {
						if (S.lastscreenismenu) {
							showWelcomeScreen();
						} else {
							loadMap();
						}
					} else {
						loadMenu(lastmenu, false);
					}
				}
			}
			break;
		// Search from another view first switches to the map.
		case KeyEvent.KEYCODE_SEARCH:
			if (!S.getCurrentMenu().equals("Carte")) {
				loadMap();
			}
			search();
			break;
		case KeyEvent.KEYCODE_PLUS:
			mMap.zoomIn();
			break;
		case KeyEvent.KEYCODE_MINUS:
			mMap.zoomOut();
			break;
		default:
			// Unhandled keys return the superclass result.
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Saves the map area, then closes with RESULT_OK.
	 */
	private void appExit() {
		saveMapBounds();
		setResult(RESULT_OK);
		disablecompass = true;
		finish();
	}

	/**
	 * Needs at least 10 of free storage before closing with result 115.
	 */
	private void showBuyScreen() {

		if (StorageManager.getFreeStorageSpace() < 10) {
			WarnNoFreeSpace();
		} else {
			MessagesManager.showToastMessage(this, R.string.please_wait);
			setResult(115);
			disablecompass = true;
			finish();
		}
	}

	/**
	 * Source 0 and 2 download the trail lists first; source 1 skips the download and closes at
	 * once.
	 */
	private void showTrackListScreen(final int source) {
		if (StorageManager.getFreeStorageSpace() < 10) {
			WarnNoFreeSpace();
		} else {
			// Only the downloading sources show "please wait".
			if (source == 0 || source == 2) {
				MessagesManager.showToastMessage(this, R.string.please_wait, false);
			}
			// setResult and finish are called from this worker thread.
			new Thread(new Runnable() {
				public void run() {
					TrailsManager.cleanLists();
					int downloadresult = 0;
					
					if (source == 0 || source == 2) {
						downloadresult = TrailsManager.downloadLists();
						MessagesManager.hideLastToastMessage();
					}
					// A download result of -3 posts message 19 (radius too large); other non-zero
					// results post 18; both leave the screen open.
					if (downloadresult != 0) {
						try {
							if (downloadresult == -3) {
								MapScreen.this.handler.sendEmptyMessage(19);
							} else {
								MapScreen.this.handler.sendEmptyMessage(18);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
							// Result codes by source: for "grsentiers" 0 → 500, others → 300;
							// otherwise 0 → 400, 2 → 600, 1 → 200.
							if (ApplicationSettingsManager
									.getStringForSetting("app_identifier")
									.equals("grsentiers")) {
								if (source == 0) {
									setResult(500);
								} else {
									setResult(300);
								}
								
							} else {
								if (source == 0) {
									setResult(400);
								} else if (source == 2) {
									setResult(600);
								} else {
									setResult(200);
								}
							}
						
						disablecompass = true;
						finish();
					}
				}
			}).start();
		}

	}

	/**
	 * The satellite screen is offered only while location is started.
	 */
	private void showSatInfo() {
		if (FenvelinLocationManager.getInstance().isStarted()) {
			showGpsInfoScreen();
		} else {
			MessagesManager.showSimpleMessage(this,
					R.string.warning_gps_disabled);
		}
	}

	/**
	 * Closes with result 124.
	 */
	private void showGpsInfoScreen() {
		MessagesManager.showToastMessage(this, R.string.please_wait);
		setResult(124);
		disablecompass = true;
		finish();
	}

	/**
	 * All three goTo overloads route to goToLocation(lat, lon), which animates in rotating modes.
	 */
	public void goTo(GeoPointer geoPointer) {
		goToLocation(geoPointer.getLatitude(), geoPointer.getLongitude());
	}

	public void goTo(Location location) {
		if (location != null) {
			goToLocation(location.getLatitude(), location.getLongitude());
		}
	}

	public void goTo(GeoPoint location) {
		if (location != null) {
			goToLocation(location.getLatitude(), location.getLongitude());
		}
	}

	public void enableFollowGPS() {
		enableFollowGPS(false);
	}

	/**
	 * Turns following on through the service, unless it is already on and force is false; the icon
	 * is refreshed and the timers started in either case.
	 */
	public void enableFollowGPS(boolean force) {
		if (!PreferencesManager.getInstance().getBooleanForPreference(
				"gpsFollowingEnabled")
				|| force) {
			QuataDorService se = (QuataDorService) ServiceRunner
					.getInstance().getService();
			// The service may be absent, in which case only the screen side is updated.
			if (se != null) {
				se.getAlarmInterface().enableMapGPS();
			}
			mMap.refresh();
			refreshGPSIcon();

			llTopLeft2.setVisibility(View.VISIBLE);
		}

		// Refreshes again after the service call so the icon matches the new state.
		refreshGPSIcon();

		// The follow timer's presence decides whether both timers start.
		if (followgpstimer == null) {
			launchFollowGPSTimer();
			launchRefreshMapTimer();
		}
	}

	/**
	 * Stops following only when it is on: timers, rotation, the service's map GPS, and back to
	 * north-up.
	 */
	public void disableFollowGPS() {
		if (PreferencesManager.getInstance().getBooleanForPreference(
				"gpsFollowingEnabled") == true) {

			// Timers stop before the service call so no more recentering ticks arrive.
			stopSuspendFollowGPSTimer();
			stopFollowGPSTimer();
			stopRefreshMapTimer();
			stopTimerRotation();

			QuataDorService se = (QuataDorService) ServiceRunner
					.getInstance().getService();
			if (se != null) {
				se.getAlarmInterface().disableMapGPS();
			}

			if (mLocationLayer != null) {
				mLocationLayer.forceRefresh();
			}
			mMap.refresh();

			btnGPS.setImageResource(R.drawable.ic_gps_off);
			// North-up without a toast; this also stops the rotation timer and resets the map
			// bearing.
			onOrientationTypeChanged(1000, false);
		}
		refreshGPSIcon();
	}

	/**
	 * Fits the trail in 2D after stopping following; a null trail does nothing.
	 */
	public void cadrageRando(GPXObject gpxo, boolean smooth) {
		if (gpxo != null) {
			// Following is stopped first so the follow timer does not move the map off the trail.
			disableFollowGPS();

			BBOX bbox = gpxo.getBBox();
			mMap.goTo(bbox);
			
			set3D(false);
		}
	}

	/**
	 * Fits the recording's bounds in 2D after stopping following.
	 */
	public void cadrageRecord() {
		disableFollowGPS();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// The recorder supplies the box of the recorded points.
		BBOX bbox = TrackRecorder.getInstance().getBBox();
		mMap.goTo(bbox);
		
		set3D(false);
	}

    /**
     * Draws the trail and loads its points into the projection and road-book managers; for a newly
     * imported trail it also resets per-trail state and picks the guide language.
     */
    public void addDirections(final GPXObject gpxo) {
        // The trail layer exists only on a usable map; the managers are fed either way.
        if(mMap.isUsable())
        {
            mTrailLayer = new TrailLayer(mMapFragment, gpxo.getTrailID(), gpxo);
            mTrailLayer.updateRendering();
            mTrailLayer.setMap(mMap);
        }

        // The same point vector goes to both managers.
        final Vector<GeoPointer> geo = gpxo.getTrailPoints();
        ProjectionLocationManager projectionLocationManager = ProjectionLocationManager.getInstanceForPhoneAndTablet();
        projectionLocationManager.setTrailPoints(geo);
        BBOX bbox = gpxo.getBBox();
        // Bounds take xmin, xmax, ymin, ymax in that order.
        projectionLocationManager.setBBox(new Bounds(bbox.xmin, bbox.xmax, bbox.ymin, bbox.ymax));
        RoadBookManager roadBookManager = RoadBookManager.getInstance();
        roadBookManager.setTrailPoints(geo);

        if (geo.size() > 0) {
            WindowManager w = getWindowManager();
            w.getDefaultDisplay();
            // SityTour caps the download zoom from the trail's area when framing a new trail or
            // when no cap is set: under 7 km² → 18, under 30 km² → 17, otherwise 16, so 12 km²
            // gets 17.
            if (ApplicationSettingsManager.isSityTour() && (S.needCadrageRando || !ZoomLevelsManager.isMaxDownloadZoomLevelSet())) {
                double area_km2 = gpxo.getBBox().getAreaKm2();

                if (area_km2 < 7) {
                    ZoomLevelsManager.setMaxDownloadZoomLevel(18);
                } else if (area_km2 < 30) {
                    ZoomLevelsManager.setMaxDownloadZoomLevel(17);
                } else {
                    ZoomLevelsManager.setMaxDownloadZoomLevel(16);
                }
            }

            // New-trail setup runs once per import, while needCadrageRando is still true.
            if(S.needCadrageRando)
            {
				// Ensures the followed direction is the one getFollowedDirection reports as true.
				if(!projectionLocationManager.getFollowedDirection())
                    projectionLocationManager.invertFollowedDirection();

                // A new trail starts unreviewed and with the off-trail alarm count reset.
                UserReviews.setActiveTrailAlreadyReviewed(false);
                TrailFollowingChecker tfc = new TrailFollowingChecker((App)FenvelinApplication.getApplication(), 2, 6);
                tfc.resetAlarmCount();


                // With no declared language the device language is stored; with one it is that
                // one; with several the user picks.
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
                        // Each code is shown through a string resource named code + "POI", for
                        // example "frPOI" for "fr", or as the raw code when no such resource
                        // exists.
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

                    ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, friendlyavailablelanguages);

                    // The pick is stored and the trail layer redrawn; the dialog cannot be
                    // cancelled, so a language is always chosen.
                    builder.setTitle(getString(R.string.message_choose_trail_guide_language)).setCancelable(false).setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int item) {
                            SharedPreferences settings = getSharedPreferences("PrefFile", 0);
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putString("current_trail_language", gpxo.getAvailableLanguages().get(item));
                            edit.commit();
                            dialog.dismiss();
                            askDownloadTrailMapsIfNeeded();
                            if(mTrailLayer != null){
                                mTrailLayer.updateRendering();
                            }
                        }
                    });
                    builder.create().show();
                }
            }

            this.getSharedPreferences("PrefFile", 0);
            // The trail bounds are kept in S and the map and trail layer redrawn.
            S.currenttrailbbox = gpxo.getBBox();
            S.askforvoice = true;
            mMap.refresh();
            if(mTrailLayer != null){
                mTrailLayer.updateRendering();
            }
        }
    }
    /**
     * Offers to download the trail's maps once, then shows the "convert_flags" tip when SityTour
     * places are used; S.askDownloadTrailMaps is cleared at the end in every case.
     */
    public void askDownloadTrailMapsIfNeeded(){
        int currentlayer = FenvelinMapType.getCurrentMapTypeID();
        // Asks only with a maptiles allowance, maps not yet downloaded for this trail, and either
        // a non-"Android" app identifier or map type 1201; it reads gpxObject, which must be set.
        if(S.askDownloadTrailMaps && (!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android") || currentlayer == 1201)
                && FilesDBManager.getMaximumMaptiles() > 0
                && !TrailMapsManager.isTrailMapsDownloaded(gpxObject.getTrailID()))
        {
            FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
            if(conn.isConnectionEnabled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The question wording depends on Wi-Fi.
                if(conn.isWifiEnabled())
                    builder.setMessage(R.string.QuestionDownloadMaps);
                else
                    builder.setMessage(R.string.QuestionDownloadMapsNoWifi);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Yes first tries to go online, which needs 10 of free space; the
                                // download starts only if the screen is online afterwards.
                                boolean allowdownload = true;
                                if (!online) {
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
                                    // Message 1 refreshes the connection icon after the attempt.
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
        S.askDownloadTrailMaps = false;
    }
    /**
     * Closes with result 121 after storing the download options in PrefFile.
     */
    private void startTrailGuideMapsDownload()
    {
        // Mobile connections are allowed exactly when Wi-Fi is off.
        ConnectionErrorManager.allconnectionsallowed = !FenvelinConnectivityManager.getInstance().isWifiEnabled();
        SharedPreferences settings = getSharedPreferences("PrefFile", 0);
        SharedPreferences.Editor edit = settings.edit();
        // ad_size -1 and download_existing false are read by the caller.
        edit.putInt("ad_size", -1);
        edit.putBoolean("download_existing", false);
        edit.commit();
        setResult(121);
        disablecompass = true;
        finish();
    }
    /**
     * Closes with no result set.
     */
    private void showCompassScreen()
    {
        finish();
    }
    /**
     * Opens the network screen on top of this one.
     */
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
        // Listeners added here are removed in onStop.
        ServiceRunner.getInstance().addServiceListener(this);

        VectorialMapDatabase.getInstance().getConnector().addListener(this);

        // The status timer runs while started; follow, refresh and rotation timers run only while
        // following, and rotation only outside mode 1000.
        isInBackground = false;
        launchStatusTimer();
        if(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")){
            launchRefreshMapTimer();
            launchFollowGPSTimer();
            if(PreferencesManager.getInstance().getIntForPreference("compassMode") != 1000)
                launchTimerRotation();
        }

        // "mapScreen.isOn" is true between onStart and onStop.
        PreferencesManager.getInstance().putBooleanForPreference("mapScreen.isOn", true);

    }
    /**
     * Applies the stored 3D state to the map tilt and the button icon.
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
        // The network layer exists exactly when LayersManager has enabled layers and the map is
        // usable; its tile cache is cleared on each resume.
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
        // Buttons are hidden, then shown again on the map view.
        hideActionButtons();
        if (S.getCurrentMenu().equals("Carte"))
            showActionButtons();

        // In full screen the record bars and action buttons follow "showRecordOnMap".
        if (S.isFullscreen) {
            boolean check = PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap");
            if ( check ) {
                llTopRecordBar.setVisibility(View.VISIBLE);
                llBottomRecordBar.setVisibility(View.VISIBLE);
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
        // Mirrors onStart: listeners removed and timers stopped.
        ServiceRunner.getInstance().removeServiceListener(this);
        VectorialMapDatabase.getInstance().getConnector().removeListener(this);

        MessagesManager.hideLastToastMessage();
        // The suspend-follow timer is stopped inside stopFollowGPSTimer.
        isInBackground = true;
        stopFollowGPSTimer();
        stopRefreshMapTimer();
        stopTimerRotation();
        stopStatusTimer();
        PreferencesManager.getInstance().putBooleanForPreference("mapScreen.isOn", false);
    }
    /**
     * Shows the six selected measures of the recorder.
     */
    private void updateChronoScreen() {

        for (int i = 0; i < 6; i++) {
            mWindowsLabel[i].setText(RecordMeasureManager.getInstance().getSelectedMeasure(i).getLabel());
            mWindowsValue[i].setText(RecordMeasureManager.getInstance().getSelectedMeasure(i).getValue());
        }

    }

    /**
     * Restores the saved area: pixel coordinates at the whole zoom level plus the zoom.
     */
    private void loadMapBounds() {
        int x0 = PreferencesManager.getInstance().getIntForPreference("x0", 0);
        int y0 = PreferencesManager.getInstance().getIntForPreference("y0", 0);
        double z0 = PreferencesManager.getInstance().getFloatForPreference("z0", 0f);
        // z0 of 0 means nothing saved, so the overview is shown and saved at once.
        if (z0 == 0) {
            //should display the default area
            goToOverview(false);
            saveMapBounds();
        } else {
            mMap.setZoom(z0);
            // Converts back at the same whole zoom used when saving, so a saved z0 of 14.6 uses
            // level 14 for both conversions.
            double[] latLng = CartoUtils.PixelToLatLng(new int[] { x0, y0 }, (int)z0);
            GLatLng newPos = new GLatLng(latLng[0], latLng[1]);

            mMap.goTo(newPos);
        }
    }

    /**
     * Saves the map centre as pixel coordinates at the whole zoom, plus the exact zoom, in
     * PrefFile.
     */
    private void saveMapBounds() {
        // Nothing is saved until the map is ready.
        if (mMap.isReady()) {
            SharedPreferences settings = this.getSharedPreferences("PrefFile", 0);
            SharedPreferences.Editor editor = settings.edit();
            float z0 = (float) mMap.getZoom();

            double latLng[] = {mMap.getCenter().getLatitude(), mMap.getCenter().getLongitude()};

            // Pixels are computed at (int) z0 to match loadMapBounds.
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
        // Saves the area before the trail and timers are released.
        saveMapBounds();

        // Trail points are cleared before the reference is dropped.
        if (gpxObject != null) {
            gpxObject.getPoints().clear();
            gpxObject.clearTrailPoints();
            gpxObject = null;
        }

        stopFollowGPSTimer();
        stopSuspendFollowGPSTimer();
        stopRefreshMapTimer();

        OnlineManager.removeOnlineListener(this);

        // With the rotation timer still present and the screen closed on purpose, the compass is
        // stopped and "compass_enabled_on_map" cleared.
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
        // handler becomes null here, so threads and timers that test it before posting stop
        // posting.
        if (handler != null) {
            handler = null;
        }
        if (matches != null) {
            matches.clear();
            matches = null;
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        MediaControllerView.clearAllMediaPlayers();
        if (mRecordLayer!=null)
            mRecordLayer.removeListeners();
        TextSpeaker.Destroy();
        if (ShowCaser.getInstance().isShowcaseShown())
            ShowCaser.getInstance().hideCurrentShowcase();
        super.onDestroy();
    }

    /**
     * Safe to call with no rotation timer.
     */
    private void stopTimerRotation(){
        if (timerRotation != null) {
            timerRotation.cancel();
            timerRotation.purge();
            timerRotation = null;
        }
    }


    /**
     * Opens the dialog of the trail POI at index id of the open trail's points, closing the record
     * screen and the notification with id 35200 first.
     */
    private void triggerPOI(int id) {
        if (mTrailLayer!=null && isTrailOpen())
            try {
                // A bad index or a point that is not a PointOfInterest throws and is only logged.
                PointOfInterest  poi = (PointOfInterest) gpxObject.getPoints().get(id);
                AlertDialog poidialog = PointOfInterest.createAlertDialogForPOI(poi, this);
                if(poidialog != null) {
                    closeChrono();
                    // The notification is cancelled only when a dialog was created.
                    NotificationManager nm = (NotificationManager)FenvelinApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(35200);
                    showPOIDialog(poidialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * Opens directions to the trail's first point through ACTION_VIEW, under request code 129.
     */
    private void showRouteToGuide()
    {
        if(gpxObject == null)
            MessagesManager.showSimpleMessage(this, R.string.MenuNoTrail);
        else
        {
            Vector<GeoPointer> points = gpxObject.getTrailPoints();
            if(points.size() > 0)
            {
                // Points are stored as E6 integers, so 45123456 becomes 45.123456.
                double latitude = points.get(0).getLatitudeE6()/1000000d;
                double longitude = points.get(0).getLongitudeE6()/1000000d;
                String url = "https://maps.google.com/maps?daddr="+latitude+","+longitude;

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivityForResult(intent, 129);
            }
            else
                MessagesManager.showSimpleMessage(this, R.string.NoTrailPointForDirections);
        }
    }

    /**
     * Long presses: home clears places, track and flags after confirmation; the compass button
     * opens the mode list while following.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            // Confirmed clearing turns places off only if they are on, closes the trail and hides
            // flags.
            case R.id.btnHome: {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getString(R.string.removeallmap));
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            // The mode list appears only while following.
            case R.id.btnTopLeft2: {
                if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
                    askForOrientationMode();
                }
                break;
            }
            default:
                break;
        }
        // Returns false, so the long press is not reported as consumed.
        return false;
    }

    /**
     * Stores the choice, applies it to the layer and redraws.
     */
    private void setFlagsVisibility(boolean visibility){
        PreferencesManager.getInstance().putBooleanForPreference("flagsVisibility", visibility);
        updateFlagsVisibility();
        mMap.refresh();
    }



    /**
     * Clears the current places and searches again when connected; returns false in both cases.
     */
    public boolean LaunchPlacesSearch(){
        FenvelinConnectivityManager cm = FenvelinConnectivityManager.getInstance();
        if(!cm.isConnectionEnabled()) {
            MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
        } else {
            S.places.clear();
            PlacesSearch(false);
        }
        // The result comes later through handler messages 9 or 10.
        return false;
	}
    /**
     * The marker layer is created on the first call, if the map is usable, and its markers
     * replaced.
     */
    private void updateMarkers(ArrayList<GeoMarker> markers){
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
    /**
     * Copies S.places into a new list for the marker layer.
     */
    private void updatePlacesMarkers(){
        ArrayList<GeoMarker> markers = new ArrayList<GeoMarker>();
        for(GeoMarker p : S.places){
            markers.add(p);
        }
        updateMarkers(markers);
    }

	/**
	 * Fetches places on a worker thread and reports back through the handler: 11 after a refresh,
	 * 9 after a new search, 10 on failure.
	 */
	private void PlacesSearch(final boolean refresh) {
		// Saves the map area before searching.
		saveMapBounds();
		dial.show();
		// Fetch the places off the UI thread; the handler reports the outcome
		Thread t = new Thread(new Runnable(){
			public void run(){
				GenericPlaceProvider provider;
				try {
					provider = GenericPlaceProvider.ProviderFactory.getInstanceWithCurrentProvider();
					S.places = provider.getPlacesFromReferenceLocationWithCurrentType();
					// The provider result replaces S.places before the message is sent, so the
					// handler reads the new list.
					if (refresh)
                        handler.sendEmptyMessage(11);
                    else
                        handler.sendEmptyMessage(9);
				} catch (PlaceProviderException e) {
					e.printStackTrace();
					// Provider failures send 10, as do other exceptions.
					if (handler != null){
                        handler.sendEmptyMessage(10);
                    }
				} catch (Exception e) {
					e.printStackTrace();
					if (handler != null){
                        handler.sendEmptyMessage(10);
                    }
				}
			}
		});
		t.start();
	}

	/**
	 * Reloads the stored flags into the existing layer or creates the layer on a usable map.
	 */
	private void loadFlags() {
		ArrayList<GeoMarker> markers = FlagsManager.getFlags();
		if (mFlagLayer != null){
			mFlagLayer.clear();
			mFlagLayer.putFlags(markers);
		}else if (mMap.isUsable()){
			mFlagLayer = new FlagLayer(mMap);
			mFlagLayer.putFlags(markers);
			mFlagLayer.setMap(mMap);
		}
	}

	/**
	 * Menu rows carry a MenuItemList tag; rows without it belong to the places list and pos
	 * indexes S.places.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
		MenuItemList mi = null;
		// Exact class match: a subclass tag is treated as a places row.
		if(view.getTag() != null && view.getTag().getClass() == MenuItemList.class)
			mi = (MenuItemList)view.getTag();
		if(mi != null)
		{
			AnalyticsTracker.instance().addEvent("MAIN_MENU_ACTION", mi.id);
			// Section entries open a submenu; other entries act directly.
			if(mi.isSection)
			{
				loadMenu(mi.id);
			}
			else
			{
				FenvelinConnectivityManager cm = FenvelinConnectivityManager.getInstance();
				// Turning places on needs a connection; turning them off does not.
				if(mi.id.equalsIgnoreCase("wikipediaenable")) {
					if (S.dataSourceFlagType == S.DataSourceFlagType.None && !cm.isConnectionEnabled())
						MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
					else {
						// Toggles places: when off they are turned on and refreshed, when on they
						// are removed and llPlaces is hidden.
						if (S.dataSourceFlagType != S.DataSourceFlagType.Place) {
							S.dataSourceFlagType = S.DataSourceFlagType.Place;
							llPlaces.setVisibility(View.VISIBLE);
							needmapafterrefreshplaces = true;
							PlacesSearch(true);
						} else {
							S.dataSourceFlagType = S.DataSourceFlagType.None;
							removePlaces(true);
							llPlaces.setVisibility(View.GONE);
						}

					}
				}
				else if(mi.id.equalsIgnoreCase("VisitesPassion"))
				{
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
						// The weather page gets the map centre and the app language, and opens in
						// TabbedBrowserScreen.
						String lang = PreferencesManager.getInstance().getStringForPreference("language", FenvelinApplication.getGlobalResources().getString(R.string.current_language));
						double latlng[] = new double[2];
						latlng[0] = mMap.getCenter().getLatitude();
						latlng[1] = mMap.getCenter().getLongitude();
						Uri.Builder uri = new Uri.Builder();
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
					// Trail lists: "AllSityGuides" uses source 0 with isGold false,
					// "SitytourSityGuides"/"NearbySityGuides" source 0 with isGold true,
					// "MyQuatadorSityGuides" source 2, "MyLocalSityGuides" source 1.
					if(cm.isConnectionEnabled())
					{
						S.isGold = false;
						showTrackListScreen(0);
					}
					else MessagesManager.showSimpleMessage(MapScreen.this, getString(R.string.alert_no_internet_connection));
				}
				else if(mi.id.startsWith("SitytourSityGuides") || mi.id.startsWith("NearbySityGuides"))
				{
					// When trails may not be reached from the map menu, the user is sent to the
					// welcome screen with a toast.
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
						// For local trails isGold follows the SityTour flag.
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
					// Closing needs an open trail.
					if(!isTrailOpen())
						MessagesManager.showSimpleMessage(MapScreen.this, R.string.MenuNoTrail);
					else
					{
						// The id is kept for rating before removeTrack clears the trail.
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
					// Positive ids are server trails and can be shared; negative ids are local
					// trails; 0 does nothing.
					SharedPreferences settings = getSharedPreferences("PrefFile", 0);
					int track = settings.getInt("selectedTrack", 0);
					if(track > 0)
						ApplicationAdviser.adviseApplicationWithTrail(MapScreen.this, TrackScreen.getTrackById(track, 1), null);
					else if(track < 0)
						MessagesManager.showSimpleMessage(MapScreen.this, R.string.cannot_share_local_trail);
				}
				else if(mi.id.startsWith("SityGuideReview"))
				{
					// Only server trails (positive id) can be reviewed, once each.
					if(gpxObject.getTrailID() > 0)
					{
						if(UserReviews.hasActiveTrailAlreadyBeenReviewed())
							MessagesManager.showSimpleMessage(MapScreen.this, R.string.rating_already_submitted);
						else{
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
					// Result 105 is used here and for the record screen's 105.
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
					// The current path is shown first. On API 14 to 18 the custom folder chooser
					// is used directly; elsewhere the storage options are detected, and a failed
					// detection also falls back to the chooser.
					Toast.makeText(this, getString(R.string.current_storage_path)+"\n"+StorageOptions.getCurrentStoragePath(), Toast.LENGTH_LONG).show();
					boolean storageoptionsvalid = true;
					if(Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19)
						storageoptionsvalid = false;
					else{
						try{
							StorageOptions.determineStorageOptions();
						}catch(Exception ex){
							storageoptionsvalid = false;
						}
					}

					// Below API 19 with one storage label or less, the chooser is used too.
					if(!storageoptionsvalid || (StorageOptions.labels.length <= 1 && Build.VERSION.SDK_INT < 19))
						chooseCustomStorageDirectory();
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						final String[] labelsReworked = StorageOptions.prepareLabels(StorageOptions.labels);
						ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labelsReworked);
						builder.setTitle(getString(R.string.message_choose_storage_device))
										.setCancelable(true)
										.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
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
					// SityTour-specific builds with "use_custom_about" show an HTML asset for
					// their identifier and language.
					if(ApplicationSettingsManager.isSityTourSpecific() && ApplicationSettingsManager.getBooleanForSetting("use_custom_about"))
					{
						String language = getString(R.string.current_language);
						String identifier = ApplicationSettingsManager.getStringForSetting("app_identifier");
						// Missing language pages fall back to "en".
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
						// Otherwise the app name and full version are shown, with a translation
						// credit line added in German.
						String credits_translation = "";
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
					// The flag entries need an account; the map is shown after starting the flag.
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
						// Finger flags work only when long press on the map is enabled;
						// onMapLongClick then adds them.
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
					// Deleting runs on please_wait_timer's thread after confirmation; "no" returns
					// to the map.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.confirm_remove_flags);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MessagesManager.showToastMessage(mContext, R.string.please_wait);
							please_wait_timer = new Timer();
							// removeAllFlags cancels this timer on its first run.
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
					// Inverts the stored visibility, which defaults to true.
					boolean flagsVisibility = false;
					if(!FenvelinApplication.getPreferences().getBoolean("flagsVisibility",true))
						flagsVisibility = true;
					setFlagsVisibility(flagsVisibility);
					loadMap();
				}
				else if(mi.id.startsWith("QRCode"))
				{
					// The SDK string is parsed as a number; versions above 4 close with result
					// 142.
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
						// Augmented reality needs a connection and a camera.
						PackageManager pm = getPackageManager();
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
					if(gpxObject != null && !gpxObject.getTrailPoints().isEmpty())
					{
						// Sends the open trail to the watch through the service; onEvent shows the
						// outcome.
						MessagesManager.showQuestion(this, getString(R.string.question_send_track), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MessagesManager.showToastMessage(MapScreen.this, R.string.please_wait, false);
								try{
									// With no service nothing is sent and the waiting toast stays.
									QuataDorService se = (QuataDorService)ServiceRunner.getInstance().getService();
									if(se != null)
									{
										// Set before sending so an answer arriving quickly is
										// recognised.
										awaitingWearInfo = true;
										WearableObject wo = new WearableObject(gpxObject);
										// Tag 1234 marks this object.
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
					PrivacyPolicyUtils.showPrivacyPolicy(this);
				}
			}

		}
		else
		{
			// Places row: the place and its index are kept and the quick-action popup shown on the
			// row.
			currentPlace = S.places.get(pos);
			idx = pos;

			// The popup is rebuilt each time.
			initPopup();
			quickAction.show(view);
		}
	}

	/**
	 * Imports GPX files on a worker thread; message 12 shows the counts.
	 */
	private void importGPXFiles()
	{
		dial.show();
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The handler reads the imported and failed counts from GPXImporter.
				GPXImporter.importGPXFiles();
				if(handler != null)
					handler.sendEmptyMessage(12);
			}
		});
		t.start();
	}

	/**
	 * Records the menu in the history.
	 */
	private void loadMenu(String menuidentifier) {
		loadMenu(menuidentifier, true);
	}

	/**
	 * Shows a menu or runs a menu action; modifierhistorique false leaves the history untouched,
	 * as back navigation needs.
	 */
	private void loadMenu(final String menuidentifier, final boolean modifierhistorique) {

		// Saves the map area before the map is hidden.
		saveMapBounds();

		((WarningView)findViewById(R.id.warningView)).setVisibility(View.GONE);
		
		// The current menu is set before the tab highlight is refreshed.
		S.setCurrentMenu(menuidentifier, modifierhistorique);
		refreshBottomTabs();
		llLocationInProgress.setVisibility(View.GONE);
		lblOrientation.setVisibility(View.GONE);
		imgOrientation.setVisibility(View.GONE);
		imgRoadbookOrientation.setVisibility(View.GONE);

		// A hidden bottom bar means full screen, which is left for menus with automatic=true so
		// the user's choice stays in S.mustBeFullScreen.
		if (bottomBar.getVisibility() == View.GONE) {
			ToggleToolBarImmediate(true);
			if (!PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap"))
				ToggleActionButtonsImmediate();
		}

		MenuItemList menuitemdetails = MenuXmlParser.getInstance().getMenuItemDetails(menuidentifier);

		boolean specificactionprocessed = false;

		// Non-section entries and "pois_list" may be actions; unhandled ones fall through to the
		// list display below.
		if (menuidentifier.equals("pois_list") || !menuitemdetails.isSection) {

			specificactionprocessed = true;

			// Place type from the identifier: "WikipediaList" → "Wikipedia"; otherwise the text
			// after "SityPlaces" or "GPlace", cut at the first underscore, so "GPlacerestaurant_2"
			// gives "restaurant".
			if (menuidentifier.equals("WikipediaList") || menuidentifier.startsWith("SityPlaces") || menuidentifier.startsWith("GPlace")) {


				if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

					String place_type;

					if (menuidentifier.equals("WikipediaList")) {
						place_type = "Wikipedia";
					} else {
						// split removes the prefix, leaving an empty first part and the type in
						// tmp[1].
						String[] tmp;
						if (menuidentifier.startsWith("SityPlaces"))
							tmp = menuidentifier.split("SityPlaces");
						else
							tmp = menuidentifier.split("GPlace");
						place_type = tmp[1];
						if (place_type.contains("_"))
							place_type = place_type.split("_")[0];
					}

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
				specificactionprocessed = false;
			}

		}

		// List display: items are fetched, filtered per menu, then shown with the map controls
		// hidden.
		if (!specificactionprocessed) {

			llPlaces.setVisibility(View.GONE);

			v = MenuXmlParser.getInstance().getMenuItems(menuidentifier);

			// Without an open trail only the listed trail-list and import entries stay; sharing
			// and rating entries go when the settings forbid them.
			if (menuidentifier.equalsIgnoreCase("SityGuides")) {

				for (int i = 0; i < v.size(); i++) {

					if ((!isTrailOpen()
							&& !(v.get(i).id.equals("SitytourSityGuides")) && !(v.get(i).id.equals("NearbySityGuides"))
							&& !(v.get(i).id.equals("AllSityGuides")) && !(v.get(i).id.equals("MyLocalSityGuides"))
							&& !(v.get(i).id.equals("MyQuatadorSityGuides")) && !(v.get(i).id.equals("ImportSityGuides")) 

							&& !(v.get(i).id.equals("QRCodeSityGuide")))) {
						// i-- keeps the index on the element that moved into the removed slot.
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

				// Trail entries need a trail, the places entry needs places on, and "DeleteFlags"
				// needs at least one flag.
				for (int i = 0; i < v.size(); i++) {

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
				// Debug builds get an extra "Debug" entry, handled in onItemClick with result
				// 1008.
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

					// Only one of "ShowFlags"/"HideFlags" stays: the one that would change the
					// current visibility.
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

					// Outside those cases the VisitesPassion entries are removed.
					for (int i = 0; i < v.size(); i++) {

						if (v.get(i).id.contains("VisitesPassion")) {
							v.remove(i);
							i--;
						}
					}
				}

			}



			// Shows the list and hides the map controls.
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
			// The title comes from the string resource named "MenuItemName" + identifier.
			titleHeader.setText(AndroidUtils.getStringRes("MenuItemName" + menuidentifier, mContext));

			hideActionButtons();

		}


	}

	/**
	 * Shows the corner buttons; SityTour builds get no bottom row. Recording state decides the
	 * bottom buttons and the record icon.
	 */
	private void showActionButtons() {
		llTopLeft.setVisibility(View.VISIBLE);
		llTopLeft2.setVisibility(View.VISIBLE);
		llTopRight.setVisibility(View.VISIBLE);
		llTopRight2.setVisibility(View.VISIBLE);
		if (!ApplicationSettingsManager.isSityTour()) {
			
			llBottomLeft.setVisibility(View.VISIBLE);
			// With recorder status 2 the profile button shows only when a trail is open, and the
			// photo and POI buttons stay hidden.
			if (TrackRecorder.getInstance().getCurrentStatus() != 2 || isTrailOpen()) {
				llBottomLeft2.setVisibility(View.VISIBLE);
			}
			if (TrackRecorder.getInstance().getCurrentStatus() != 2) {
				llBottomRight.setVisibility(View.VISIBLE);
				llBottomRight2.setVisibility(View.VISIBLE);
			}
		}
		// Status 0 and 1 get their own icons; other values show the counter icon.
		if (TrackRecorder.getInstance().getCurrentStatus() == 0)
			btnBottomLeft.setImageResource(R.drawable.ic_counter_symbol_rec);
		else if (TrackRecorder.getInstance().getCurrentStatus() == 1)
			btnBottomLeft.setImageResource(R.drawable.ic_counter_symbol_pause);
		else
			btnBottomLeft.setImageResource(R.drawable.ic_counter);

		ll3D.setVisibility(View.VISIBLE);

	}

	/**
	 * Hides every corner button and the 3D button.
	 */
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
	 * Switches to the map view: tips, scale bar, controls, places and the full-screen choice.
	 */
	public void loadMap() {
		// Reference type 2 is set for place searches started from the map.
		ReferenceLocation.referencelocationtype = 2;

		S.lastscreenismenu = false;
		
		int quickGuideMode = PreferencesManager.getInstance().getIntForPreference("quickGuideMode", 0);

		final float density = getResources().getDisplayMetrics().density;

		boolean hd_mode_enabled = PreferencesManager.getInstance().getBooleanForPreference("hd_tiles");

		boolean needs_show_tip_download_dtm = false;

		// Tips need quick-guide mode; the DTM tip comes first, and the HD tip shows only if it did
		// not, on density 1 or more with HD tiles off.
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
		// The scale bar is set 50 ms later on the UI thread, to meters per pixel times the bar's
		// measure pixels, or 0 with no projection yet.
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

		// Shows, hides, shows; the buttons end up shown.
		showActionButtons();
		hideActionButtons();
		showActionButtons();

		updatePlacesButtonVisibility();

		updateFlagsVisibility();

		// With places on, the tip is shown once and places are searched again.
		if (S.dataSourceFlagType == S.DataSourceFlagType.Place) {

			if (!(PreferencesManager.getInstance().getBooleanForPreference("tip_pois_enabled_already_displayed"))){
				PreferencesManager.getInstance().putBooleanForPreference("tip_pois_enabled_already_displayed", true);
				MessagesManager.showTipIfNeeded(this, "pois_enabled");
			}
			PlacesSearch(true);

		} 
		
		// Restores full screen when the user chose it and it is not active.
		if (S.mustBeFullScreen && !S.isFullscreen) {
			ToggleToolBar(true);
			if (!PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap"))
				forceToggleActionButtonsImmediate(false);
			else
				forceToggleActionButtonsImmediate(true);
		}

		refreshGPSIcon();

		Dispatcher.deleteTemporaryFiles();
		
		// Compass widgets show when the compass is enabled and the screen is at least 480 dp high.
		if (CompassManager.getInstance().isEnabled() && hasSufficientHeight()) {
			lblOrientation.setVisibility(View.VISIBLE);
			imgOrientation.setVisibility(View.VISIBLE);
			orientationStateOfMap = 3000;
		}
	}
	
	/**
	 * Applies "flagsVisibility", default true, when the layer exists.
	 */
	private void updateFlagsVisibility() {
		
		if (mFlagLayer != null)
		{
			boolean flagsVisibility = FenvelinApplication.getPreferences().getBoolean("flagsVisibility", true);
			mFlagLayer.setVisibility(flagsVisibility);
		}
	}

	/**
	 * Highlights the tab of the current menu.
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

	/**
	 * Shows the places button while places are on; with blinkstate it alternates between the
	 * provider's symbol and the refresh icon on each 2 s status tick.
	 */
	private void updatePlacesButtonVisibility() {

		if (S.dataSourceFlagType == S.DataSourceFlagType.Place) {
			llPlaces.setVisibility(View.VISIBLE);

			if (blinkstate) {
				try {
					int resid = GenericPlaceProvider.ProviderFactory.getInstanceWithCurrentProvider().getSymbolResourceForCurrentPlaceType();
					btnRefreshPlaces.setImageResource(resid);
				} catch (Exception e) {
					// If the provider symbol cannot be obtained, a pin icon is used.
					btnRefreshPlaces.setImageResource(R.drawable.epingle);
				}

			} else {
				btnRefreshPlaces.setImageResource(R.drawable.ic_refresh_pois);
			}

		} else {
			llPlaces.setVisibility(View.GONE);
		}

	}

	/**
	 * Confirms a storage change and restarts from the new path.
	 */
	private void showChangeStorageWarning() {

		String old_storage_path = StorageOptions.getCurrentStoragePath();
		// An unknown current path is shown as the "unknown" string.
		if (old_storage_path == null)
			old_storage_path = getString(R.string.unknown);

		// Choosing the current path only shows a message.
		if (old_storage_path.equals(chosenstoragepath)) {
			MessagesManager.showSimpleMessage(this, R.string.identical_storage_location);
		} else {
			String message = getString(R.string.warning_change_storage_device);

			// Placeholders FOLDER_NAME, OLD_STORAGE and NEW_STORAGE are replaced in the warning
			// text.
			message = message.replace("FOLDER_NAME", S.getStorageDirName()).replace("OLD_STORAGE", old_storage_path);

			message = message.replace("NEW_STORAGE", chosenstoragepath);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(message).setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// The path is set and the files database marked invalid before
							// quitting.
							StorageOptions.setCurrentStoragePath(chosenstoragepath);
							FilesDBManager.setDatabaseValid(false);
							appExit();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Folder chooser for a custom storage path; unwritable picks reopen it.
	 */
	private void chooseCustomStorageDirectory() {

		FileChooserDialog fcdialog;

		// On API 14 to 18 it starts at /storage when that folder exists.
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

		// The listener is added after show; the folder-with-name callback does nothing.
		fcdialog.addListener(new FileChooserDialog.OnFileSelectedListener() {

			public void onFileSelected(Dialog source, File file) {
				source.hide();

				// A folder must exist, be readable and writable, and pass
				// FileUtils.isPathReallyWritable.
				if (file.exists() && file.canRead() && file.canWrite() && FileUtils.isPathReallyWritable(file)) {
					// Picking the app folder itself uses its parent, so ".../X/" + storage dir
					// name becomes ".../X".
					if (file.getName().equals(S.getStorageDirName()))
						chosenstoragepath = file.getParent();
					else
						chosenstoragepath = file.getPath();

					GLog.i("storagepath", "chosenstoragepath=" + chosenstoragepath);
					showChangeStorageWarning();

				} else {
					// An unwritable pick shows a toast and opens a new chooser.
					Toast toast = Toast.makeText(source.getContext(), R.string.not_writable_storage_path, Toast.LENGTH_LONG);
					toast.show();
					chooseCustomStorageDirectory();
				}
			}

			public void onFileSelected(Dialog source, File folder, String name) {
			}
		});
	}

	/**
	 * Shows the tip first where it applies.
	 */
	private void showRouteToPlace(final GeoMarker p) {
		showRouteToPlace(p, false);
	}

	/**
	 * For the "veloloisirprovence" app the "liaisons_vlp" tip comes first, and onTipDismissed
	 * calls back with ignoretip true.
	 */
	private void showRouteToPlace(final GeoMarker p, final boolean ignoretip) {

		// The tip is shown with this activity as listener and the place as its object.
		if (!ignoretip && ApplicationSettingsManager.getStringForSetting("app_identifier").equals("veloloisirprovence"))
			MessagesManager.showTipIfNeeded(this, "liaisons_vlp", this, p);
		else {
			FenvelinLocationManager lm = FenvelinLocationManager.getInstance();

			String url = "https://maps.google.com/maps?daddr=" + p.getLatitude() + "," + p.getLongitude();

			// The start point is added only with a valid last location; otherwise the route has
			// only a destination.
			if (lm.isLastLocationValid()) {
				url += "&saddr=" + lm.getLastlatitude() + "," + lm.getLastlongitude();
			}

			AndroidUtils.InvokeGoogleMapDirection(mContext, url);
		}
	}

    /**
     * Opens details by exact class; subclasses take the last branch.
     */
    private void showInfoForPlace(GeoMarker p) {
        // Places need a connection: VisitesPassion ones open MinicarteDisplayScreen, others close
        // the screen with result 114 after storing their HTML in PrefFile.
        if (p.getClass() == Places.class) {
            if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
            } else {
                Places currentSITPlace = (Places) p;
                if(currentSITPlace.getIdPlaceType()!=null && currentSITPlace.getIdPlaceType().getAliasPlaceType()!=null && currentSITPlace.getIdPlaceType().getAliasPlaceType().equals("visitespassion")){
                    Intent it = new Intent(this, MinicarteDisplayScreen.class);
                    it.putExtra("index", currentSITPlace.getIdPlace());
                    startActivity(it);
                }else{
                    String html = currentSITPlace.getHTML();
                    //we store the url on the settings
                    SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);
                    // web_url and back_to 100 are read by the caller.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("web_url", html);
                    editor.putInt("back_to", 100);
                    editor.commit();
                    setResult(114);
                    disablecompass = true;
                    finish();
                }
            }
        } else if (p.getClass() == FlagPoint.class) {
            // Flag urls: "SIT_<id>" fetches the place from SityAPI, wiki flags open in
            // BrowserActivity, other urls in the external browser.
            String url = ((FlagPoint) p).url;
            // A flag with an empty url does nothing.
            if (!url.equals("")) {
                //SIT PLACE, WIKI OR OTHER URL
                if (url.startsWith("SIT_")) {
                    if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
                    } else {
                        try {
                            // "SIT_1532" gives place id 1532; parsing or fetch errors show a
                            // place-info error.
                            String place_id_string = url.split("_")[1];
                            int place_id = Integer.parseInt(place_id_string);
                            Places place = SityAPI.getPlace(place_id);
                            if(place.getIdPlaceType()!=null && place.getIdPlaceType().getAliasPlaceType()!=null && place.getIdPlaceType().getAliasPlaceType().equals("visitespassion")){
                                Intent it = new Intent(this, MinicarteDisplayScreen.class);
                                it.putExtra("index", place.getIdPlace());
                                startActivity(it);
                            }else{
                                String html = place.getHTML();
                                //we store the url on the settings
                                SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("web_url", html);
                                editor.putInt("back_to", 100);
                                editor.commit();
                                setResult(114);
                                disablecompass = true;
                                finish();
                            }
                        } catch (Exception e) {
                            MessagesManager.showSimpleMessage(this, R.string.sityapi_error_obtaining_place_info);
                        }
                    }
                } else if (((FlagPoint) p).type.equals("wiki")) {
                    //WIKI
                    Uri.Builder uri = new Uri.Builder();
                    // url and title are passed as query parameters of the intent data.
                    uri.appendQueryParameter("url", url);
                    uri.appendQueryParameter("title", ((FlagPoint) p).name);
                    Intent i;
                    i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    i.setClassName(this, BrowserActivity.class.getName());
                    i.setData(uri.build());
                    startActivity(i);
                } else {
                    //OTHER TYPE OF URL
                    if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
                    } else {
                        // External URLs need a connection.
                        AndroidUtils.InvokeBrowser(this, url);
                    }
                }
            }
        } else if (p.getClass() == WikiPlace.class) {
            //wiki place, shown in the internal browser
            String url = p.getURL();
            // Wiki places open in BrowserActivity with no connection check.
            Uri.Builder uri = new Uri.Builder();
            uri.appendQueryParameter("url", url);
            uri.appendQueryParameter("title", p.getName());
            Intent i;
            i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.setClassName(this, BrowserActivity.class.getName());
            i.setData(uri.build());
            startActivity(i);

        } else {
            // Other markers open their URL in the external browser when connected.
            if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
            } else {
                String url = p.getURL();
                AndroidUtils.InvokeBrowser(this, url);
            }
        }
    }

    /**
     * Copies a marker into a stored flag.
     */
    private void addFlag(GeoMarker p, boolean gotoflag) {
        String url = p.getURL();
        // Places get a "SIT_<id>" url so showInfoForPlace can fetch them again later.
        if (p.getClass() == Places.class) {
            Places place = ((Places) p);
            url = "SIT_" + place.getIdPlace();
        }
        addFlag(p.getName(), p.getDescription(), "", p.getType(), url, p.getLatitude(), p.getLongitude(), gotoflag);
    }

    /**
     * Builds the places quick-action popup; actions act on currentPlace.
     */
    private void initPopup() {
        quickAction = new QuickAction(this, 0);
        quickAction.setAnimStyle(3);

        // Action ids: 1 details, 3 route, 4 make a flag, 5 centre on map; the flag item is added
        // last.
        ActionItem detailItem = new ActionItem(1, getString(R.string.detail), getResources().getDrawable(R.drawable.ic_menulist_trails_detail));

        ActionItem itiItem = new ActionItem(3, getString(R.string.itigoogle), getResources().getDrawable(R.drawable.ic_menulist_pois));

        ActionItem flagItem = new ActionItem(4, getString(R.string.addflag), getResources().getDrawable(R.drawable.ic_menulist_flag));

        ActionItem centerOnMapItem = new ActionItem(5, getString(R.string.center_on_map), getResources().getDrawable(R.drawable.ic_menulist_flag));

        quickAction.addActionItem(detailItem);
        quickAction.addActionItem(itiItem);
        quickAction.addActionItem(centerOnMapItem);
        boolean showmakeflagitem = true;
        if (showmakeflagitem)
            quickAction.addActionItem(flagItem);
        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        // The tapped item is marked selected before acting.
                        ActionItem actionItem = quickAction.getActionItem(pos);

                        actionItem.setSelected(true);

                        if (actionId == 1) {
                            showInfoForPlace(currentPlace);
                        } else if (actionId == 3) {
                            showRouteToPlace(currentPlace);
                        } else if (actionId == 4) {
                            // Making a flag needs an account; without one the offer is shown and
                            // nothing else happens.
                            if(!OfferSityAccountChecker.getInstance().checkHasSityAccount()) {
                                OfferSityAccountChecker.getInstance().makeOffer(mContext);
                                return;
                            }
                            addFlag(currentPlace, true);
                            loadMap();
                        } else if (actionId == 5) {
                            // Centering keeps places on, skips places with NaN coordinates, stops
                            // following and shows the map at zoom 15.
                            S.dataSourceFlagType = S.DataSourceFlagType.Place;
                            double lat = currentPlace.getLatitude();
                            double lon = currentPlace.getLongitude();
                            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                                return;
                            }
                            disableFollowGPS();
                            goToLocation(lat, lon, 15);
                            loadMap();

                        }

                    }

                });

    }

    /**
     * Removes the markers and empties S.places; loadmap also shows the map.
     */
    private void removePlaces(boolean loadmap) {
        removeMarkerLayer();
        S.places.clear();
        if(loadmap)
            loadMap();
    }

    /**
     * Runs on please_wait_timer's thread; message 17 returns to the map.
     */
    private void removeAllFlags() {
        MessagesManager.hideLastToastMessage();
        // Posted before the work, so the map reloads on the UI thread while flags are being
        // removed.
        if (handler != null) {
            handler.sendEmptyMessage(17);
        }
        if (please_wait_timer != null) {
            please_wait_timer.cancel();
            please_wait_timer = null;
        }
        // The timer is cancelled above, so the flags are removed once; the layer is cleared on the
        // UI thread.
        FlagsManager.removeAllFlags();
        runOnUiThread(new Runnable() {
            public void run() {
                mFlagLayer.clear();
            }
        });
    }

    /**
     * Whole kilometres: 5000 → 5, 1999 → 1.
     */
    private void updatePlacesSearchRadiusText() {
        tvPlacesRadius.setText(getString(R.string.search_radius) + " : "+ (int) (seakerPlacesRadius.getProgress() / 1000.0) +" km");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //just update the text while moving the slider
        updatePlacesSearchRadiusText();

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //search places after updating the value
        PreferencesManager.getInstance().putIntForPreference("places_search_radius", seekBar.getProgress());
        // One search per release of the slider, not per step.
        PlacesSearch(true);

    }

    // APPLICATION MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu items have no ids; onOptionsItemSelected matches them by title.
        menu.add(R.string.home_menu).setIcon(
                R.drawable.ic_bar_home);

        menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);

        menu.add(R.string.WordTrailGuides).setIcon(
                R.drawable.ic_bar_trails);

        menu.add(R.string.MenuItemNameExtras).setIcon(R.drawable.ic_bar_services);

        menu.add(R.string.settings).setIcon(
                R.drawable.ic_bar_parameters);

        menu.add(R.string.help).setIcon(
                R.drawable.ic_bar_help);

        if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true)) {
            menu.add(R.string.advise_application).setIcon(
                R.drawable.ic_bar_share);
        }

        return true;
    }


    /**
     * Matches the selected item by title against the same strings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Map, trails, extras and settings run their action and then also reach the superclass
        // call at the end.
        if (item.getTitle().equals(getString(R.string.map))) {
            menuMapPressed();

        } else if (item.getTitle().equals("Record")) {
            menuRecordPressed();

        } else if (item.getTitle().equals(getString(R.string.WordTrailGuides))){
            loadMenu("SityGuides");


        } else if (item.getTitle().equals(getString(R.string.MenuItemNameExtras))) {
            loadMenu("Extras");


        } else if (item.getTitle().equals(getString(R.string.settings))) {

            loadMenu("Settings");


        } else if (item.getTitle().equals(getString(R.string.home_menu))) {

            // Home and help return right away.
            showWelcomeScreen();
            return handled;


        } else if (item.getTitle().equals(getString(R.string.help))) {
            ApplicationHelpGuide.showHelp(this);
           return handled;

        }else if (item.getTitle().equals(getString(R.string.advise_application))) {
            ApplicationAdviser.adviseApplication(this);
        }
        // The superclass result is returned for the other titles.
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Closes with result 147.
     */
    public void showWelcomeScreen() {
        setResult(147);
        disablecompass = true;
        finish();
    }

    /**
     * Closes the record screen started with request code 129 unless its save dialog is showing.
     */
    public void closeChrono() {
        if((ChronoInfoScreen.mSavetrackDialog==null) || !ChronoInfoScreen.mSavetrackDialog.isShowing()) {
            finishActivity(129);
        }
    }

    /**
     * Adds a flag at the GPS position once the provider status is known; gotoflag is not used.
     */
    private void addFlagGPS(boolean gotoflag) {
        // Location is started if needed, and stopped again once the status is known.
        FenvelinLocationManager.getInstance().startifneeded();

        // Polls every 500 ms on the timer thread.
        final Timer t = new Timer("addFlagGPSTest");
        t.schedule(new TimerTask() {
            public void run() {

                // The timer stops at the first known status; the checks below still run on that
                // tick.
                if (FenvelinLocationManager.getInstance().getGPSProviderStatus() != AbstractLocationManager.ProviderStatus.UNKNOWN) {
                    t.cancel();
                    FenvelinLocationManager.getInstance().stopifneeded();
                }
                if (FenvelinLocationManager.getInstance().getGPSProviderStatus() == AbstractLocationManager.ProviderStatus.ENABLED) {

                    //provider enabled and allowed

                    runOnUiThread(new Runnable() {
                        public void run() {
                            enableFollowGPS();
                            // Fixes worse than 84 m or not valid give the accuracy message instead
                            // of a flag.
                            if ((FenvelinLocationManager.getInstance().getAccuracy() > 84.0))
                            {
                                MessagesManager.showSimpleMessage(MapScreen.this, R.string.AccuracyPOI);
                            } else {
                                if(FenvelinLocationManager.getInstance().isLocationValid()) {
                                    addFlag(
                                            FenvelinLocationManager.getInstance().getLatitude(), FenvelinLocationManager.getInstance().getLongitude(), true);
                                }else{
                                    MessagesManager.showSimpleMessage(MapScreen.this, R.string.AccuracyPOI);
                                }
                            }
                        }
                    });
                } else if (FenvelinLocationManager.getInstance().getGPSProviderStatus() == AbstractLocationManager.ProviderStatus.DISABLED) {
                    // provider disabled
                    FenvelinLocationManager.getInstance().CheckAndWarnGPSProviderDisabled();

                    // A disabled provider warns only while the location manager is in use.
                    if (FenvelinLocationManager.getInstance().getUseCount() > 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                MessagesManager.showSimpleMessage(MapScreen.this, R.string.message_gps_setting_disabled);
                            }
                        });
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * Flags the map centre.
     */
    private void addFlagCenterMap(boolean gotoflag) {
        // obtain location
        double[] latlng = new double[]{
                mMap.getCenter().getLatitude(),
                mMap.getCenter().getLongitude()};
        addFlag(latlng[0], latlng[1], gotoflag);
    }

    /**
     * Asks for a name, then adds the flag; needs an account.
     */
    private void addFlag(double latitude, double longitude, boolean gotoflag) {
        if (!OfferSityAccountChecker.getInstance().checkHasSityAccount()) {
            OfferSityAccountChecker.getInstance().makeOffer(this);
            return;
        }
        // Kept in fields for the OK button of the name dialog.
        latitudeofflagtoadd = latitude;
        longitudeofflagtoadd = longitude;
        gotoflagtoadd = gotoflag;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_name_for_flag);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The name is prefilled with the current date string.
        input.setText(DateUtils.getCurrentDateString(true));
        builder.setView(input);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String flagname = input.getText().toString();
                        addFlag(latitudeofflagtoadd,
                                longitudeofflagtoadd, gotoflagtoadd,
                                flagname);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Stores the flag and draws it, then goes to it at zoom 15 if asked.
     */
    private void addFlag(double latitude, double longitude, boolean gotoflag,
                         String name) {
        FlagPoint fpt = new FlagPoint();
        // The id is read before FlagsManager.addFlag stores the flag.
        fpt.flagid = FlagsManager.getNextFlagID();

        // The add result is not checked here.
        FlagsManager.addFlag(name, "", "", "Flag", "", latitude, longitude);
        fpt.lat = latitude;
        fpt.lng = longitude;
        fpt.desc = "";
        fpt.name = name;
        fpt.type = "Flag";
        // Flags are made visible before the new one is drawn; the layer is loaded if missing.
        setFlagsVisibility(true);
        if (mFlagLayer == null) {
            loadFlags();
        }

        mFlagLayer.addFlag(fpt);
        // Following is stopped before moving to the flag.
        if (gotoflag) {
            disableFollowGPS();
            goToLocation(fpt.lat, fpt.lng, 15);
        }
    }

    /**
     * Adds a flag with full details; the layer is updated only if storage accepted it.
     */
    public void addFlag(String name, String desc, String img, String type,
                        String url, double lat, double lng, boolean gotoflag) {
        FlagPoint fpt = new FlagPoint();
        fpt.flagid = FlagsManager.getNextFlagID();

        // With added false nothing is drawn, but the map still moves when gotoflag is true.
        boolean added = FlagsManager.addFlag(name, desc, img, type, url, lat, lng);
        if (added) {
            fpt.lat = lat;
            fpt.lng = lng;
            fpt.desc = desc;
            fpt.name = name;
            fpt.type = type;
            fpt.url = url;
            if (mFlagLayer == null) {
                loadFlags();
            }
            setFlagsVisibility(true);
            mFlagLayer.addFlag(fpt);
        }

        // Following is stopped so the follow timer does not move the map away.
        if (gotoflag) {
            disableFollowGPS();
            goToLocation(lat, lng, 15);
        }
    }

    /**
     * Coordinate entry dialog; its buttons are handled in onClick.
     */
    private void showAddFlagByCoordinateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout1 = inflater.inflate(R.layout.addflagbycoordinate, null);

        // Wrapped in a ScrollView so it fits small screens.
        ScrollView scrollview = new ScrollView(this);
        scrollview.addView(layout1);

        builder.setView(scrollview);

        et_latitude_decimal = (EditText) layout1
                .findViewById(R.id.latitude_decimal);
        et_longitude_decimal = (EditText) layout1
                .findViewById(R.id.longitude_decimal);

        et_latitude_deg = (EditText) layout1.findViewById(R.id.latitude_deg);
        et_latitude_min = (EditText) layout1.findViewById(R.id.latitude_min);
        et_latitude_sec = (EditText) layout1.findViewById(R.id.latitude_sec);
        et_longitude_deg = (EditText) layout1.findViewById(R.id.longitude_deg);
        et_longitude_min = (EditText) layout1.findViewById(R.id.longitude_min);
        et_longitude_sec = (EditText) layout1.findViewById(R.id.longitude_sec);

        sp_latitude_sign = (Spinner) layout1.findViewById(R.id.sp_latitude_sign);
        // Index 0 (N, E) keeps the sign and index 1 (S, W) negates, as onClick reads them.
        String[] values = new String[]{"N", "S"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, values);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_latitude_sign.setAdapter(adapter);
        sp_latitude_sign.setSelection(0);

        sp_longitude_sign = (Spinner) layout1
                .findViewById(R.id.sp_longitude_sign);
        String[] valuesew = new String[]{"E", "W"};
        ArrayAdapter<String> adapterew = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, valuesew);
        adapterew
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_longitude_sign.setAdapter(adapterew);
        sp_longitude_sign.setSelection(0);

        Button bOKAddFlagByCoordinate = (Button) layout1
                .findViewById(R.id.bOKAddFlagByCoordinate);
        // OK and Cancel go to onClick, which reads the fields stored above.
        bOKAddFlagByCoordinate.setOnClickListener(this);

        Button bCancelAddFlagByCoordinate = (Button) layout1
                .findViewById(R.id.bCancelAddFlagByCoordinate);
        bCancelAddFlagByCoordinate.setOnClickListener(this);

        addFlagByCoordinateDialog = builder.create();

        addFlagByCoordinateDialog.show();

    }

    /**
     * Does nothing when no POI dialog is showing.
     */
    public void closePOIBox() {
        if ((poiDial != null) && poiDial.isShowing()) {
            poiDial.dismiss();
        }
    }

    /**
     * Review dialog with rating and comment; needs an account.
     */
    private void showUserReviewDialog() {
        if(!OfferSityAccountChecker.getInstance().checkHasSityAccount()) {
            OfferSityAccountChecker.getInstance().makeOffer(this);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout1 = inflater.inflate(R.layout.userreview, null);

        ScrollView scrollview = new ScrollView(this);
        scrollview.addView(layout1);

        builder.setView(scrollview);

        ratingBarReview = (RatingBar) layout1.findViewById(R.id.ratingBarReview);
        etCommentReview = (EditText) layout1.findViewById(R.id.etCommentReview);

        Button bSubmitReview = (Button) layout1
                .findViewById(R.id.bSubmitReview);
        // Submit and Cancel are handled in onClick.
        bSubmitReview.setOnClickListener(this);

        Button bCancelReview = (Button) layout1
                .findViewById(R.id.bCancelReview);
        bCancelReview.setOnClickListener(this);


        userReviewDialog = builder.create();
        userReviewDialog.show();
    }

    /**
     * Opens the incident report screen on top of this one.
     */
    private void showIncidentDialog(){
        Intent it = new Intent(this, ReportIncidentScreen.class);
        startActivity(it);

    }

    // HANDLER, ORIENTATION, PLACES AND MAP EVENTS

    /**
     * Runs on the UI thread what the timers and worker threads of this screen post: 1 status tick,
     * 2 storage unreadable, 3 forced offline for lack of space, 9/11 places found (first search /
     * refresh), 10 places error, 12 GPX import done, 14 follow-GPS tick, 16 GPS provider disabled,
     * 17 back to the map, 18/19 trail lists not obtained (19: radius too large).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread because the handler was created there.
            switch (msg.what) {
                case 1:
                    // Message 1 refreshes the connection icon, the GPS icon, the places button and
                    // the measures.
                    imgConnection.setImageResource(online ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
                    refreshGPSIcon();
                    updatePlacesButtonVisibility();
                    updateChronoScreen();
                    break;
                case 2:
                    Toast.makeText(mContext, R.string.warning_unable_access_storage, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    WarnNoFreeSpace();
                    break;
                case 9:
                case 11:
                    // The progress dialog shown by PlacesSearch is dismissed in both success
                    // cases.
                    dial.dismiss();
                    updatePlacesMarkers();
                    // a refresh lists the places again only where the list is shown
                    if (msg.what == 9 || !S.getCurrentMenu().equals("Carte"))
                        showPlacesList();
                    break;
                case 10:
                    dial.dismiss();
                    MessagesManager.showSimpleMessage(mContext, R.string.error);
                    break;
                case 12:
                    dial.dismiss();
                    // Shows the imported and failed counts.
                    MessagesManager.showSimpleMessage(mContext, getString(R.string.MessageOpenedGPXFile) + " : " + GPXImporter.getImportedfiles()
                            + "\n" + getString(R.string.MessageFailedOpeningGPXFile) + " : " + GPXImporter.getFailedfiles());
                    break;
                case 14:
                    // Recenters only with a valid fix.
                    if (FenvelinLocationManager.getInstance().isLocationValid())
                        goToLocation(FenvelinLocationManager.getInstance().getLatitude(), FenvelinLocationManager.getInstance().getLongitude());
                    break;
                case 16:
                    MessagesManager.showSimpleMessage(mContext, R.string.message_gps_setting_disabled);
                    break;
                case 17:
                    loadMap();
                    break;
                case 18:
                    MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsList);
                    break;
                case 19:
                    MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsListTooLargeRadius);
                    break;
            }
        }
    };

    /**
     * Hides the zoom buttons and the action buttons again 5 s after a touch showed them
     * (onUserInteraction).
     */
    private Runnable runnableZoomControl = new Runnable() {
        public void run() {
            // Cancelling stops the 5 s repeat; the next touch can then show the controls again.
            zoomTimer.cancel();
            isShowZoom = false;
            zoomLayout.setVisibility(View.GONE);
            hideActionButtons();
        }
    };

    /**
     * End states of the bar animations. The immediate toggles call onAnimationEnd(null) directly.
     */
    private abstract class AnimationEndListener implements Animation.AnimationListener {
        /**
         * Start and repeat do nothing; subclasses supply the end state.
         */
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
    }

    /** Full screen: the bars go and the attribution link moves up to the top. */
    Animation.AnimationListener toolBarHide = new AnimationEndListener() {
        public void onAnimationEnd(Animation animation) {
            // Sets the hidden state and moves the link up to margin 0.
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cguLink.getLayoutParams();
            lp.topMargin = 0;
            cguLink.setLayoutParams(lp);
        }
    };

    /** Out of full screen: the record bars, shown only in full screen, go. */
    Animation.AnimationListener toolBarShow = new AnimationEndListener() {
        public void onAnimationEnd(Animation animation) {
            // Hides the record bars.
            llTopRecordBar.setVisibility(View.GONE);
            llBottomRecordBar.setVisibility(View.GONE);
        }
    };

    /**
     * End state: action buttons hidden.
     */
    Animation.AnimationListener actionButtonsHide = new AnimationEndListener() {
        public void onAnimationEnd(Animation animation) {
            hideActionButtons();
        }
    };

    /**
     * End state: action buttons shown.
     */
    Animation.AnimationListener actionButtonsShow = new AnimationEndListener() {
        public void onAnimationEnd(Animation animation) {
            showActionButtons();
        }
    };

    /**
     * Changes mode without init.
     */
    private void onOrientationTypeChanged(int mode, boolean showmessage) {
        onOrientationTypeChanged(mode, showmessage, false);
    }

    /**
     * Applies an orientation mode: 1000 north up, 1001 the map turns with the GPS heading, 1002 with
     * the compass. The compass runs only in 1002 ("compass_enabled_on_map" says this screen holds
     * it), the rotation timer only outside 1000 while following the GPS. At creation (init) the
     * camera keeps its restored bearing.
     */
    private void onOrientationTypeChanged(int mode, boolean showmessage, boolean init) {
        // The mode is stored first, so refreshGPSIcon and the rotation timer read the new one.
        PreferencesManager.getInstance().putIntForPreference("compassMode", mode);
        // The compass is started or stopped only when the stored "compass on map" state differs
        // from the new mode.
        if ((mode == 1002) != PreferencesManager.getInstance().getBooleanForPreference("compass_enabled_on_map", false)) {
            PreferencesManager.getInstance().putBooleanForPreference("compass_enabled_on_map", mode == 1002);
            if (mode == 1002)
                CompassManager.getInstance().startifneeded();
            else
                CompassManager.getInstance().stopifneeded();
        }
        if (mode == 1000) {
            stopTimerRotation();
            // Resetting the bearing is skipped at creation.
            if (!init)
                mMap.setOrientation(0);
        } else if (PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled")) {
            launchTimerRotation();
        }
        // The toast indexes the three names by mode - 1000, so mode must be 1000 to 1002.
        if (showmessage)
            Toast.makeText(this, getOrientationModeNames()[mode - 1000], Toast.LENGTH_SHORT).show();
        refreshGPSIcon();
    }

    /**
     * Order matches modes 1000, 1001, 1002.
     */
    private String[] getOrientationModeNames() {
        return new String[] { getString(R.string.orientation_mode_north), getString(R.string.orientation_mode_heading),
                getString(R.string.orientation_mode_compass) };
    }

    /**
     * Row index maps to mode 1000 + index.
     */
    private void askForOrientationMode() {
        new AlertDialog.Builder(this).setTitle(R.string.cpt_label_orientation)
                .setItems(getOrientationModeNames(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onOrientationTypeChanged(1000 + which, true);
                    }
                }).show();
    }

    /**
     * Every 500 ms turns the map to the GPS heading (mode 1001) or to the compass (1002); in 1002
     * the position arrow follows the compass too.
     */
    private void launchTimerRotation() {
        if (timerRotation == null) {
            timerRotation = new Timer("timerRotation");
            timerRotation.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The mode is read on each tick, so a mode change takes effect within 500 ms.
                    final boolean compass = PreferencesManager.getInstance().getIntForPreference("compassMode", 1000) == 1002;
                    final GCameraPosition pos = new GCameraPosition();
                    pos.orientation = compass ? CompassManager.getInstance().getOrientation() : FenvelinLocationManager.getInstance().getOrientation();
                    // The camera is changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mMap.animateContinuous(pos);
                            if (compass && mLocationLayer != null)
                                mLocationLayer.setCurrentOrientation((float) pos.orientation);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /** The compass widgets fit only on screens at least 480 dp high. */
    private boolean hasSufficientHeight() {
        return getResources().getConfiguration().screenHeightDp >= 480;
    }

    /** The POI box of the screen: one dialog at a time, closed by closePOIBox. */
    private void showPOIDialog(AlertDialog dialog) {
        // A null dialog closes the current one and shows nothing.
        closePOIBox();
        poiDial = dialog;
        if (poiDial != null)
            poiDial.show();
    }

    /**
     * Box of a tapped flag or place; its buttons act on currentMarker in onClick: more, route,
     * delete (flags) or make a flag (places), close.
     */
    private void showPOIBox(GeoMarker marker, boolean isflag) {
        // Stores the marker for the box buttons handled in onClick.
        currentMarker = marker;
        View box = getLayoutInflater().inflate(R.layout.poibox, null);
        btnMore = (Button) box.findViewById(R.id.btnMore);
        box.findViewById(R.id.btndeletePOI).setVisibility(isflag ? View.VISIBLE : View.GONE);
        box.findViewById(R.id.btnconvertPOI).setVisibility(isflag ? View.GONE : View.VISIBLE);
        // All five buttons go to onClick.
        for (int id : new int[] { R.id.btnMore, R.id.btnitiPOI, R.id.btndeletePOI, R.id.btnconvertPOI, R.id.btnCloseBoxPOI })
            box.findViewById(id).setOnClickListener(this);
        showPOIDialog(new AlertDialog.Builder(this).setTitle(marker.getName()).setView(box).create());
    }

    /**
     * Lists the places found (S.places) with the places tools: radius, convert to flags, view on
     * map, and the link to the other provider where the place type asks for it. A row's position
     * indexes S.places (onItemClick).
     */
    private void showPlacesList() {
        // From the map view the menu becomes "pois_list" without adding to the history.
        if (S.getCurrentMenu().equals("Carte"))
            S.setCurrentMenu("pois_list", false);
        ArrayList<String> names = new ArrayList<String>();
        for (GeoMarker p : S.places)
            names.add(p.getName());
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lv.setVisibility(View.VISIBLE);
        llmenuInterface.setVisibility(View.VISIBLE);
        llPlacesInterface.setVisibility(View.VISIBLE);
        titleHeader.setVisibility(View.VISIBLE);
        titleHeader.setText(AndroidUtils.getStringRes("MenuItemName" + S.getCurrentMenu(), mContext));
        topBar.setVisibility(View.GONE);
        cguLink.setVisibility(View.GONE);
        llZoom.setVisibility(View.GONE);
        mScaleBarView.setVisibility(View.GONE);
        hideActionButtons();
        seakerPlacesRadius.setVisibility(View.VISIBLE);
        tvPlacesRadius.setVisibility(View.VISIBLE);
        updatePlacesSearchRadiusText();
        bConvertToFlags.setVisibility(View.VISIBLE);
        bViewOnMap.setVisibility(View.VISIBLE);
        PlacesTypesManager ptm = PlacesTypesManager.getInstance();
        // The redirect link shows when the place type needs it and the alternative provider is
        // off.
        llRedirectPlaces.setVisibility(ptm.needsRedirectionWarning() && !ptm.isAlternativeProviderEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Safe to call with no layer.
     */
    private void removeMarkerLayer() {
        if (mMarkerLayer != null) {
            mMap.removeOverlay(mMarkerLayer);
            mMarkerLayer = null;
        }
    }

    /** The link under the places list: search the same type with the place type's other provider. */
    private void switchToAlternatePlacesProvider() {
        // Errors from the provider switch are only logged.
        try {
            PlacesTypesManager.getInstance().switchToAlternativeProvider();
            LaunchPlacesSearch();
        } catch (PlaceProviderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user to the store for the full app, as the other offers of this screen do. Whoever
     * has not just said yes to it (the "SettingsBuy" entry) is told first.
     */
    private void redirectToStore(boolean confirmed) {
        // true opens the store directly.
        if (confirmed) {
            AndroidUtils.InvokeMarket(mContext, "market://search?q=fenvelin");
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.message_redirecting_to_store)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            redirectToStore(true);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Offers to review the trail being closed (UserReviews.trail_for_rating) when it is a server
     * trail not yet reviewed and rating is allowed; exitafter quits once the review is done, or at
     * once when none is asked.
     */
    private void askForUserReviewIfNeeded(boolean exitafter) {
        // Records whether to quit after the review.
        needsexitafterreview = exitafter;
        if (UserReviews.trail_for_rating > 0 && !UserReviews.hasActiveTrailAlreadyBeenReviewed()
                && ApplicationSettingsManager.getBooleanForSetting("rating_allowed", true))
            showUserReviewDialog();
        else if (exitafter)
            appExit();
    }

    /**
     * Service events, from any thread: the off-trail alarm popup, the near-POI dialog, and the
     * watch's answer to a trail sent by "ExportSityGuideToWatch".
     */
    @Override
    public void onEvent(final int event, final Object args) {
        // Service events can come from any thread, so they are handled on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (event == AlarmSubservice.EVENT_ALARM_OUTSIDE_TRAIL || event == AlarmSubservice.EVENT_ALARM_OUTSIDE_TRAIL_NOREPEAT) {
                    if (PreferencesManager.getInstance().getBooleanForPreference("alarm_popup"))
                        MessagesManager.showSimpleMessage(mContext, getString(R.string.message_alarm)
                                + (event == AlarmSubservice.EVENT_ALARM_OUTSIDE_TRAIL ? "" : "\n\n" + getString(R.string.message_alarm_norepeat)));
                } else if (event == AlarmSubservice.EVENT_ALARM_NEAR_POI) {
                    triggerPOI((Integer) args);
                } else if (awaitingWearInfo && event >= CommunicationSubservice.EVENT_WEAR_ACK_RECEIVED) {
                    awaitingWearInfo = false;
                    MessagesManager.hideLastToastMessage();
                    MessagesManager.showSimpleMessage(mContext, event == CommunicationSubservice.EVENT_WEAR_ACK_RECEIVED ? R.string.trail_sendsuccess
                            : event == CommunicationSubservice.EVENT_WEAR_ACK_FAILED ? R.string.error_sending_to_watch_timeout : R.string.alert_sending_internal_error);
                }
            }
        });
    }

    /** Keeps the scale bar in step with the zoom. */
    @Override
    public void onCameraChange(GCameraPosition newCameraPosition) {
        // No projection yet means no update.
        if (mMap.getProjection() != null) {
            mScaleBarView.setMileage(mMap.getProjection().metersPerPixel() * mScaleBarView.pixelsForMeasure());
            mScaleBarView.invalidate();
        }
    }

    /** Moving the map by hand pauses "follow GPS" for 5 s. */
    @Override
    public void onUserInteractionOnMap(boolean interaction) {
        if (interaction)
            suspendFollowGPS();
    }

    @Override
    public void onMapClick(GLatLng point) {
    }

    /** A long press drops a flag there when the setting allows it ("NewFlagWithFinger"). */
    @Override
    public void onMapLongClick(GLatLng point) {
        // Opens the name dialog at the pressed point without moving the map.
        if (PreferencesManager.getInstance().getBooleanForPreference("enable_long_press_on_map"))
            addFlag(point.getLatitude(), point.getLongitude(), false);
    }

    @Override
    public void onMarkerClick(GVectorObject marker) {
    }

    /** A tapped trail POI shows its dialog; a tapped flag or place shows the POI box. */
    @Override
    public void onMarkerTrigger(GVectorObject marker) {
        Object node = marker.getAttribute("node");
        // The flag layer is asked first, so a flag marker opens the flag box.
        GeoMarker flag = mFlagLayer == null ? null : mFlagLayer.getFlag(marker);
        // Trail POIs open their own dialog; flags and places open the box, with the delete button
        // for flags.
        if (node instanceof PointOfInterest)
            showPOIDialog(PointOfInterest.createAlertDialogForPOI((PointOfInterest) node, this));
        else if (flag != null || node instanceof GeoMarker)
            showPOIBox(flag != null ? flag : (GeoMarker) node, flag != null);
    }

    @Override
    public void onInfoWindowClick(GVectorObject marker) {
    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {
    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {
    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {
    }

    @Override
    public void onGPSLocationChange(Location location) {
    }

    @Override
    public void onMapError(int messageID) {
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onMapReady() {
    }

    /** Going online elsewhere (OnlineManager) shows here too. */
    @Override
    public void onOnlineSwitch() {
        // The local copy follows OnlineManager and message 1 refreshes the icon.
        online = OnlineManager.isOnline();
        if (handler != null)
            handler.sendEmptyMessage(1);
    }

    /**
     * Every answer redraws the map.
     */
    @Override
    public void onVectorialMapAnswerReceived(IVectorialMapListener listener, int code, Object data) {
        mMap.refresh();
    }

    /** The "liaisons_vlp" tip stands before the route to a place (showRouteToPlace). */
    @Override
    public void onTipDismissed(String messagekey, Object object, boolean dontShowAgain) {
        // Other tips are ignored here.
        if (messagekey.equals("liaisons_vlp"))
            showRouteToPlace((GeoMarker) object, true);
    }

}
