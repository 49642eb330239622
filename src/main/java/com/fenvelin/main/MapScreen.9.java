package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.fenvelin.displayables.FlagLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.AbstractLocationManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.places.WikiPlace;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.tagpoint.FlagPoint;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.fenvelin.popup.ActionItem;
import com.fenvelin.popup.QuickAction;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.sit.entities.Places;
import com.sity.R;
import com.quatador.libs.util.AndroidUtils;
import com.quatador.libs.util.DateUtils;
import java.util.Timer;
import java.util.TimerTask;

import org.garsario.app.browser.BrowserActivity;

/**
 *         Activity showing the map and allowing navigation
 *         and interaction with the map.
 */
public class MapScreen extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener,
        ServiceEventListener, IVectorialMapListener, GMapListener, OnlineListener, MessagesActionListener {

    private MapScreen mContext;

    private Timer please_wait_timer;

    QuickAction quickAction;

    private GeoMarker currentPlace;

    TextView tvPlacesRadius;
    SeekBar seakerPlacesRadius;

    private double latitudeofflagtoadd;
    private double longitudeofflagtoadd;
    private boolean gotoflagtoadd;
    private AlertDialog addFlagByCoordinateDialog;
    Spinner sp_latitude_sign;
    Spinner sp_longitude_sign;
    EditText et_latitude_deg;
    EditText et_latitude_min;
    EditText et_latitude_sec;
    EditText et_longitude_deg;
    EditText et_longitude_min;
    EditText et_longitude_sec;
    EditText et_latitude_decimal;
    EditText et_longitude_decimal;
    private AlertDialog userReviewDialog;
    private RatingBar ratingBarReview;
    private EditText etCommentReview;

    private GMap mMap;
    private FlagLayer mFlagLayer;
    AlertDialog poiDial;
    private boolean disablecompass;
    private Handler handler;

    /**
     * Opens the details for a marker, with behaviour chosen by its exact runtime class. getClass()
     * is compared, not instanceof, so a subclass of Places, FlagPoint or WikiPlace falls through
     * to the last branch and opens p.getURL() in the external browser.
     */
    private void showInfoForPlace(GeoMarker p) {
        if (p.getClass() == Places.class) {
            if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
            } else {
                Places currentSITPlace = (Places) p;
                // Places of alias "visitespassion" open in MinicarteDisplayScreen. Any other place
                // hands its HTML to the caller and closes this screen.
                if(currentSITPlace.getIdPlaceType()!=null && currentSITPlace.getIdPlaceType().getAliasPlaceType()!=null && currentSITPlace.getIdPlaceType().getAliasPlaceType().equals("visitespassion")){
                    Intent it = new Intent(this, MinicarteDisplayScreen.class);
                    it.putExtra("index", currentSITPlace.getIdPlace());
                    startActivity(it);
                }else{
                    String html = currentSITPlace.getHTML();
                    //we store the url on the settings
                    SharedPreferences settings = getSharedPreferences("PrefFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The caller is expected to read "web_url" and "back_to" from "PrefFile" once
                    // result 114 arrives. commit() is synchronous, so the values are written
                    // before finish() runs.
                    editor.putString("web_url", html);
                    editor.putInt("back_to", 100);
                    editor.commit();
                    setResult(114);
                    // Set before finish() so that teardown code can tell that the screen is
                    // closing on purpose.
                    disablecompass = true;
                    finish();
                }
            }
        } else if (p.getClass() == FlagPoint.class) {
            String url = ((FlagPoint) p).url;
            // A flag with an empty url does nothing when its details are asked for. A null url
            // would throw here.
            if (!url.equals("")) {
                //SIT PLACE, WIKI OR OTHER URL
                if (url.startsWith("SIT_")) {
                    if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
                    } else {
                        // Any failure while parsing or fetching, for example "SIT_" with nothing
                        // after it, a non-numeric id, or a network error, is reported as a single
                        // place-info error.
                        try {
                            // "SIT_" urls carry a place id, built in addFlag(GeoMarker, boolean).
                            // Example: "SIT_42" gives 42.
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
                        AndroidUtils.InvokeBrowser(this, url);
                    }
                }
            }
        } else if (p.getClass() == WikiPlace.class) {
            //wiki place, shown in the internal browser
            String url = p.getURL();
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
            if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
            } else {
                String url = p.getURL();
                AndroidUtils.InvokeBrowser(this, url);
            }
        }
    }

    /**
     * Stores a marker as a persistent flag. Places are saved as "SIT_<id>" instead of their url,
     * so that showInfoForPlace can later fetch the place again through SityAPI.
     */
    private void addFlag(GeoMarker p, boolean gotoflag) {
        String url = p.getURL();
        if (p.getClass() == Places.class) {
            Places place = ((Places) p);
            url = "SIT_" + place.getIdPlace();
        }
        addFlag(p.getName(), p.getDescription(), "", p.getType(), url, p.getLatitude(), p.getLongitude(), gotoflag);
    }

    private void initPopup() {
        quickAction = new QuickAction(this, 0);
        quickAction.setAnimStyle(3);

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
                        // Action ids are 1 detail, 3 route, 4 add flag, 5 center on map. Id 2 is
                        // not used.
                        ActionItem actionItem = quickAction.getActionItem(pos);

                        actionItem.setSelected(true);

                        if (actionId == 1) {
                            showInfoForPlace(currentPlace);
                        } else if (actionId == 3) {
                            showRouteToPlace(currentPlace);
                        } else if (actionId == 4) {
                            if(!OfferSityAccountChecker.getInstance().checkHasSityAccount()) {
                                OfferSityAccountChecker.getInstance().makeOffer(mContext);
                                return;
                            }
                            addFlag(currentPlace, true);
                            loadMap();
                        } else if (actionId == 5) {
                            S.dataSourceFlagType = S.DataSourceFlagType.Place;
                            double lat = currentPlace.getLatitude();
                            double lon = currentPlace.getLongitude();
                            // Markers without coordinates are ignored rather than moving the map
                            // to NaN.
                            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                                return;
                            }
                            disableFollowGPS();
                            // 15 is the zoom level that every "go to" in this screen uses.
                            goToLocation(lat, lon, 15);
                            loadMap();

                        }

                    }

                });

    }

    private void removePlaces(boolean loadmap) {
        removeMarkerLayer();
        S.places.clear();
        if(loadmap)
            loadMap();
    }

    /**
     * The toast, the message 17 to the handler and the please-wait timer are dealt with before the
     * flags are deleted. The layer is cleared on the UI thread, so this method may be called from
     * a background thread.
     */
    private void removeAllFlags() {
        MessagesManager.hideLastToastMessage();
        if (handler != null) {
            handler.sendEmptyMessage(17);
        }
        if (please_wait_timer != null) {
            please_wait_timer.cancel();
            please_wait_timer = null;
        }
        FlagsManager.removeAllFlags();
        runOnUiThread(new Runnable() {
            public void run() {
                mFlagLayer.clear();
            }
        });
    }

    private void updatePlacesSearchRadiusText() {
        // The progress is in metres and is shown as whole kilometres, truncated. Example: 2500
        // shows "2 km".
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

    /**
     * The radius is saved and the search is run only when the slider is released, not on every
     * progress step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //search places after updating the value
        PreferencesManager.getInstance().putIntForPreference("places_search_radius", seekBar.getProgress());
        PlacesSearch(true);

    }

    // APPLICATION MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Menu items are matched by title text, so a title string that changes or clashes would
        // break this dispatch. "Record" is compared with a literal string, not a resource.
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

            // Home and Help return true at once without calling super. All other items, matched or
            // not, return the value from super.
            showWelcomeScreen();
            return handled;


        } else if (item.getTitle().equals(getString(R.string.help))) {
            ApplicationHelpGuide.showHelp(this);
           return handled;

        }else if (item.getTitle().equals(getString(R.string.advise_application))) {
            ApplicationAdviser.adviseApplication(this);
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    public void showWelcomeScreen() {
        setResult(147);
        disablecompass = true;
        finish();
    }

    /**
     * The chrono screen is closed only while its save-track dialog is not showing, so an unsaved
     * track prompt is never dismissed.
     */
    public void closeChrono() {
        if((ChronoInfoScreen.mSavetrackDialog==null) || !ChronoInfoScreen.mSavetrackDialog.isShowing()) {
            finishActivity(129);
        }
    }

    private void addFlagGPS(boolean gotoflag) {
        FenvelinLocationManager.getInstance().startifneeded();

        // Polls the GPS provider every 500 ms, starting at once. The timer stops itself as soon as
        // the status is anything but UNKNOWN, so at most one outcome, enabled or disabled, is ever
        // acted on. While the status stays UNKNOWN the timer keeps running and the location
        // manager stays started.
        final Timer t = new Timer("addFlagGPSTest");
        t.schedule(new TimerTask() {
            public void run() {

                // Cancel and stop first so that a later tick cannot act twice. The status is read
                // again below, so a change between the two reads can let this tick cancel without
                // adding a flag.
                if (FenvelinLocationManager.getInstance().getGPSProviderStatus() != AbstractLocationManager.ProviderStatus.UNKNOWN) {
                    t.cancel();
                    FenvelinLocationManager.getInstance().stopifneeded();
                }
                if (FenvelinLocationManager.getInstance().getGPSProviderStatus() == AbstractLocationManager.ProviderStatus.ENABLED) {

                    //provider enabled and allowed

                    runOnUiThread(new Runnable() {
                        public void run() {
                            enableFollowGPS();
                            // A fix whose accuracy is above 84.0 is refused with the AccuracyPOI
                            // message rather than dropping a flag at a doubtful spot. So is a fix
                            // that is not reported valid.
                            if ((FenvelinLocationManager.getInstance().getAccuracy() > 84.0))
                            {
                                MessagesManager.showSimpleMessage(MapScreen.this, R.string.AccuracyPOI);
                            } else {
                                if(FenvelinLocationManager.getInstance().isLocationValid()) {
                                    // The gotoflag argument of addFlagGPS is ignored here: a GPS
                                    // flag always recenters the map on itself.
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

                    // The disabled warning is shown only while the location manager still has
                    // users. It comes after CheckAndWarnGPSProviderDisabled, which is called in
                    // every case.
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
     * Uses the map centre at the time of the call. The name dialog that follows captures these
     * coordinates.
     */
    private void addFlagCenterMap(boolean gotoflag) {
        // obtain location
        double[] latlng = new double[]{
                mMap.getCenter().getLatitude(),
                mMap.getCenter().getLongitude()};
        addFlag(latlng[0], latlng[1], gotoflag);
    }

    /**
     * Requires a Sity account; without one, an account offer is shown instead. The coordinates are
     * kept in fields because the dialog listener runs later. Opening a second dialog before the
     * first is confirmed overwrites them.
     */
    private void addFlag(double latitude, double longitude, boolean gotoflag) {
        if (!OfferSityAccountChecker.getInstance().checkHasSityAccount()) {
            OfferSityAccountChecker.getInstance().makeOffer(this);
            return;
        }
        latitudeofflagtoadd = latitude;
        longitudeofflagtoadd = longitude;
        gotoflagtoadd = gotoflag;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_name_for_flag);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default flag name is the current date string, so confirming at once still gives a
        // name.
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
     * The FlagPoint id is taken before FlagsManager.addFlag so that the in-memory flag gets the id
     * the manager is about to use. Unlike the public overload, the return value of addFlag is not
     * checked, so the flag is always drawn.
     */
    private void addFlag(double latitude, double longitude, boolean gotoflag,
                         String name) {
        FlagPoint fpt = new FlagPoint();
        fpt.flagid = FlagsManager.getNextFlagID();

        FlagsManager.addFlag(name, "", "", "Flag", "", latitude, longitude);
        fpt.lat = latitude;
        fpt.lng = longitude;
        fpt.desc = "";
        fpt.name = name;
        fpt.type = "Flag";
        setFlagsVisibility(true);
        // The flag layer is created lazily on the first flag. loadFlags is expected to set
        // mFlagLayer.
        if (mFlagLayer == null) {
            loadFlags();
        }

        mFlagLayer.addFlag(fpt);
        if (gotoflag) {
            disableFollowGPS();
            goToLocation(fpt.lat, fpt.lng, 15);
        }
    }

    /**
     * A flag is drawn only if FlagsManager accepted it. When it was refused, gotoflag still moves
     * the map to the coordinates.
     */
    public void addFlag(String name, String desc, String img, String type,
                        String url, double lat, double lng, boolean gotoflag) {
        FlagPoint fpt = new FlagPoint();
        fpt.flagid = FlagsManager.getNextFlagID();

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

        if (gotoflag) {
            disableFollowGPS();
            goToLocation(lat, lng, 15);
        }
    }

    /**
     * The fields for degrees, minutes, seconds and decimal coordinates are stored in fields for
     * onClick to read when OK is pressed. Calling this again replaces them with the views of the
     * new dialog.
     */
    private void showAddFlagByCoordinateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout1 = inflater.inflate(R.layout.addflagbycoordinate, null);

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
        String[] values = new String[]{"N", "S"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, values);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_latitude_sign.setAdapter(adapter);
        // Index 0 defaults the signs to N and E.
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
        bOKAddFlagByCoordinate.setOnClickListener(this);

        Button bCancelAddFlagByCoordinate = (Button) layout1
                .findViewById(R.id.bCancelAddFlagByCoordinate);
        bCancelAddFlagByCoordinate.setOnClickListener(this);

        addFlagByCoordinateDialog = builder.create();

        addFlagByCoordinateDialog.show();

    }

    public void closePOIBox() {
        if ((poiDial != null) && poiDial.isShowing()) {
            poiDial.dismiss();
        }
    }

    /**
     * Requires a Sity account, as adding a flag does. Submit and cancel are handled in onClick
     * through the stored dialog and widgets.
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
        bSubmitReview.setOnClickListener(this);

        Button bCancelReview = (Button) layout1
                .findViewById(R.id.bCancelReview);
        bCancelReview.setOnClickListener(this);


        userReviewDialog = builder.create();
        userReviewDialog.show();
    }

    private void showIncidentDialog(){
        Intent it = new Intent(this, ReportIncidentScreen.class);
        startActivity(it);

    }

}
