/*
 * Shows the app's home menu as an icon grid whose entries depend on the configured app identifier,
 * and turns a choice into a new screen, a browser page, a dialog, or a result code handed back to
 * the starting activity just before this one finishes. onCreate picks the matching label and icon
 * arrays and filters both by the same excluded indexes, so a grid position always names one label
 * and its icon. onItemClick dispatches on the tapped label; labels it does not handle go through
 * askPositionSource, which asks where the reference position comes from and then calls
 * launchMenuAction. Trail list choices run a background thread that refreshes the TrailsManager
 * lists, reports failures through a main-thread Handler, and otherwise sets a result code and
 * finishes. Static fields here, together with global state in S, PreferencesManager and
 * ReferenceLocation, carry choices between screens and between instances of this screen.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.PrivacyPolicyUtils;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.FenvelinNotificationManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.places.PlacesTypesException;
import com.fenvelin.libs.places.PlacesTypesManager;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.fenvelin.libs.ui.VisitesPassionWarner;
import com.fenvelin.libs.ui.WarnerListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;
import com.quatador.libs.util.BitmapUtils;
import com.fenvelin.libs.util.CompileInfo;
import com.quatador.libs.util.FileUtils;
import com.tjeannin.apprate.AppRate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;


public class WelcomeScreen extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener,WarnerListener{
	/**
	 * Set to this activity in onCreate so the Handler and the dialog click listeners can show
	 * messages without an outer-class reference.
	 */
	private Context mContext;
	/**
	 * Labels actually displayed, chosen in onCreate; onItemClick reads it by grid position and
	 * MenuItem reads menu_icon with the same position, so the two must have equal length and
	 * matching order.
	 */
	private String[] menu_text;
	/**
	 * Each menu_text_* array pairs with the menu_icon_* array on the next line: entry i of one is
	 * the label and entry i of the other its icon, so an entry added to or removed from one must
	 * be matched at the same index in the other. The labels are resolved from application
	 * resources when this activity instance is constructed.
	 */
	private String[] menu_text_grsentiers = {FenvelinApplication.getApplication().getString(R.string.take_photo),FenvelinApplication.getApplication().getString(R.string.MenuItemNameQRCode),FenvelinApplication.getApplication().getString(R.string.MenuItemNameWeather),FenvelinApplication.getApplication().getString(R.string.boucles_grsentiers),FenvelinApplication.getApplication().getString(R.string.famille_grsentiers),FenvelinApplication.getApplication().getString(R.string.idee_grsentiers),FenvelinApplication.getApplication().getString(R.string.website),FenvelinApplication.getApplication().getString(R.string.map)};
	private Integer[] menu_icon;
	private Integer[] menu_icon_grsentiers = {R.drawable.home_photo_blue,R.drawable.home_qrcode,R.drawable.home_weather,R.drawable.home_boucles_grsentiers,R.drawable.home_famille_grsentiers,R.drawable.home_idee_grsentiers,R.drawable.home_website_grsentiers,R.drawable.home_map_grsentiers};
	private String[] menu_text_vdl = { FenvelinApplication.getApplication().getString(R.string.map), FenvelinApplication.getApplication().getString(R.string.MenuItemNameQRCode), FenvelinApplication.getApplication().getString(R.string.MenuItemNameWeather),FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesAttractions), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesRestaurants), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesLodging), FenvelinApplication.getApplication().getString(R.string.videos),FenvelinApplication.getApplication().getString(R.string.take_photo),FenvelinApplication.getApplication().getString(R.string.WordMyAccount),FenvelinApplication.getApplication().getString(R.string.walk),FenvelinApplication.getApplication().getString(R.string.auto),FenvelinApplication.getApplication().getString(R.string.moto),FenvelinApplication.getApplication().getString(R.string.biking),FenvelinApplication.getApplication().getString(R.string.vtt),FenvelinApplication.getApplication().getString(R.string.horse), FenvelinApplication.getApplication().getString(R.string.more_activities), FenvelinApplication.getApplication().getString(R.string.rambler_code)};
	private Integer[] menu_icon_vdl = { R.drawable.ic_home_mapmonde, R.drawable.ic_home_qrcode, R.drawable.ic_home_weather, R.drawable.ic_home_attractions, R.drawable.ic_home_eat, R.drawable.ic_home_sleep, R.drawable.ic_home_videos, R.drawable.ic_home_photo,R.drawable.ic_home_local,R.drawable.ic_home_hiking,R.drawable.ic_home_car,R.drawable.ic_home_moto,R.drawable.ic_home_bike,R.drawable.ic_home_vtt,R.drawable.ic_home_horse,R.drawable.ic_home_more_activities,R.drawable.ic_home_rambler_code};
	private String[] menu_text_payschimay = { FenvelinApplication.getApplication().getString(R.string.map), FenvelinApplication.getApplication().getString(R.string.MenuItemNameQRCode), FenvelinApplication.getApplication().getString(R.string.report_issue), FenvelinApplication.getApplication().getString(R.string.MenuItemNameWeather),FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesAttractions), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesRestaurants), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesLodging),FenvelinApplication.getApplication().getString(R.string.take_photo),FenvelinApplication.getApplication().getString(R.string.WordMyAccount),FenvelinApplication.getApplication().getString(R.string.walk),FenvelinApplication.getApplication().getString(R.string.biking),FenvelinApplication.getApplication().getString(R.string.vtt),FenvelinApplication.getApplication().getString(R.string.horse), FenvelinApplication.getApplication().getString(R.string.more_activities)};
	private Integer[] menu_icon_payschimay = { R.drawable.ic_home_mapmonde, R.drawable.ic_home_qrcode, R.drawable.ic_home_incident, R.drawable.ic_home_weather, R.drawable.ic_home_attractions, R.drawable.ic_home_eat, R.drawable.ic_home_sleep, R.drawable.ic_home_photo,R.drawable.ic_home_local,R.drawable.ic_home_hiking,R.drawable.ic_home_bike,R.drawable.ic_home_vtt,R.drawable.ic_home_horse,R.drawable.ic_home_more_activities};
	private String[] menu_text_sitytour = { FenvelinApplication.getApplication().getString(R.string.map), FenvelinApplication.getApplication().getString(R.string.MenuItemNameQRCode), FenvelinApplication.getApplication().getString(R.string.report_issue), FenvelinApplication.getApplication().getString(R.string.MenuItemNameWeather), FenvelinApplication.getApplication().getString(R.string.WordMyAccount),FenvelinApplication.getApplication().getString(R.string.walk),FenvelinApplication.getApplication().getString(R.string.vtt),FenvelinApplication.getApplication().getString(R.string.biking),FenvelinApplication.getApplication().getString(R.string.horse),FenvelinApplication.getApplication().getString(R.string.auto_moto),FenvelinApplication.getApplication().getString(R.string.more_activities), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesAttractions),FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesRestaurants), FenvelinApplication.getApplication().getString(R.string.MenuItemNameGPlaceBars) , FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesLodging), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesUsefulServices),"Visites Passion", FenvelinApplication.getApplication().getString(R.string.fenvelin_apps)};
	private Integer[] menu_icon_sitytour = { R.drawable.ic_home_mapmonde, R.drawable.ic_home_qrcode, R.drawable.ic_home_incident, R.drawable.ic_home_weather, R.drawable.ic_home_local, R.drawable.ic_home_hiking, R.drawable.ic_home_vtt,R.drawable.ic_home_bike,R.drawable.ic_home_horse,R.drawable.ic_home_car,R.drawable.ic_home_more_activities,R.drawable.ic_home_attractions,R.drawable.ic_home_eat,R.drawable.ic_home_drink,R.drawable.ic_home_sleep,R.drawable.ic_home_poi_all,R.drawable.ic_home_visitespassion,R.drawable.ic_home_fenvelin};
	/**
	 * Index 19 of this 22-entry list is "Visites Passion", the entry that getExcludedMenuItems
	 * drops for subscriptions other than the two IGN types; the icon list below has the same 22
	 * entries in the same order.
	 */
	private String[] menu_text_quatador = { FenvelinApplication.getApplication().getString(R.string.map), FenvelinApplication.getApplication().getString(R.string.menu_record),FenvelinApplication.getApplication().getString(R.string.MenuItemNameQRCode), FenvelinApplication.getApplication().getString(R.string.report_issue),FenvelinApplication.getApplication().getString(R.string.MenuItemNameWeather),"S.O.S.",FenvelinApplication.getApplication().getString(R.string.WordMyAccount),FenvelinApplication.getApplication().getString(R.string.walk),FenvelinApplication.getApplication().getString(R.string.vtt),FenvelinApplication.getApplication().getString(R.string.biking),FenvelinApplication.getApplication().getString(R.string.horse),FenvelinApplication.getApplication().getString(R.string.auto_moto),FenvelinApplication.getApplication().getString(R.string.more_activities),"Wikipedia", FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesAttractions),FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesRestaurants), FenvelinApplication.getApplication().getString(R.string.MenuItemNameGPlaceBars) , FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesLodging), FenvelinApplication.getApplication().getString(R.string.MenuItemNameSityPlacesUsefulServices),"Visites Passion", FenvelinApplication.getApplication().getString(R.string.fenvelin_apps),FenvelinApplication.getApplication().getString(R.string.MenuItemNamePrivacyPolicy)};
	private Integer[] menu_icon_quatador = { R.drawable.ic_home_mapmonde, R.drawable.ic_home_counter,R.drawable.ic_home_qrcode, R.drawable.ic_home_incident, R.drawable.ic_home_weather,R.drawable.ic_home_sos,R.drawable.ic_home_local, R.drawable.ic_home_hiking, R.drawable.ic_home_vtt,R.drawable.ic_home_bike,R.drawable.ic_home_horse,R.drawable.ic_home_car,R.drawable.ic_home_more_activities,R.drawable.ic_home_wikipedia,R.drawable.ic_home_attractions,R.drawable.ic_home_eat,R.drawable.ic_home_drink,R.drawable.ic_home_sleep,R.drawable.ic_home_poi_all,R.drawable.ic_home_visitespassion,R.drawable.ic_home_fenvelin,R.drawable.ic_home_fenvelin};
	private String[] menu_text_veloloisirprovence = { FenvelinApplication.getApplication().getString(R.string.vlp_map), FenvelinApplication.getApplication().getString(R.string.vlp_adherents), FenvelinApplication.getApplication().getString(R.string.MenuItemNameQRCode), FenvelinApplication.getApplication().getString(R.string.vlp_velo_loisir), FenvelinApplication.getApplication().getString(R.string.vlp_velo_sportif), FenvelinApplication.getApplication().getString(R.string.vlp_vtt), FenvelinApplication.getApplication().getString(R.string.vlp_equipements), FenvelinApplication.getApplication().getString(R.string.MenuItemNameWeather),FenvelinApplication.getApplication().getString(R.string.vlp_agenda), FenvelinApplication.getApplication().getString(R.string.vlp_incident), FenvelinApplication.getApplication().getString(R.string.website),FenvelinApplication.getApplication().getString(R.string.about)};
	private Integer[] menu_icon_veloloisirprovence = { R.drawable.ic_home_vlp_map, R.drawable.ic_home_vlp_adherents,R.drawable.ic_home_vlp_qrcode, R.drawable.ic_home_vlp_veloloisir, R.drawable.ic_home_vlp_velosportif, R.drawable.ic_home_vlp_vtt, R.drawable.ic_home_vlp_equipements, R.drawable.ic_home_vlp_meteo, R.drawable.ic_home_vlp_agenda , R.drawable.ic_home_vlp_incident, R.drawable.ic_home_vlp_website, R.drawable.ic_home_vlp_apropos};


	/**
	 * Package name of the companion app, used both to look up its launch intent and to build the
	 * store details URI.
	 */
	private static final String INTENT_APP_VISITES_PASSION = "be.intotheweb.bhs.promotions";

	private GridView menu;
	private ImageView imgScrollBottom;

	private BroadcastReceiver receiver;
    /**
     * Static so that it outlives one instance: it is true from the start of a trail download until
     * the worker thread finishes, and a WelcomeScreen created in between shows the please-wait
     * toast.
     */
    public static boolean searching_trail_guides = false;
    private Thread thread_search_trail_guides = null;
	
	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so handleMessage runs there even though the download thread sends the message. It receives
	 * the nonzero download result: -3 picks the too-large-radius message, any other value the
	 * generic failure message.
	 */
	private Handler handlerErrorObtainingTrailsList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if(msg.what == -3){
                MessagesManager.showSimpleMessage(mContext,R.string.MessageErrorObtainingTrailsListTooLargeRadius);
            }
            else{
                MessagesManager.showSimpleMessage(mContext,R.string.MessageErrorObtainingTrailsList);
            }
		}
	};

	/**
	 * Only read and cleared in onWarnerFinishRoutine.
	 */
	private VisitesPassionWarner mWarner = null;
	
	/**
	 * Keeps each entry whose index is not excluded and returns a new array; when nothing is
	 * excluded the same array instance comes back. Indexes beyond the end are simply never met, so
	 * a 12-entry list filtered against index 19 returns a copy holding all 12 entries.
	 */
	private String[] filterMenuItemsTexts(String[] nonfilteredmenuitems){
		ArrayList<Integer> excluded_menu_items = getExcludedMenuItems();
		if(excluded_menu_items.size() != 0){
			int nelem = nonfilteredmenuitems.length;
			ArrayList<String> filteredmenuitems = new ArrayList<String>(nelem);
			for(int i = 0;i<nelem;i++){
				if(excluded_menu_items.contains(i) == false){
					String menu_item = nonfilteredmenuitems[i];
					filteredmenuitems.add(menu_item);
				}
			}
			// Copies the kept items into an array. For example, 22 quatador entries minus index
			// 19 gives 21, and the entry that was at 20 moves to 19.
			int i = 0;
			nelem = filteredmenuitems.size();
			String[] filteredmenuitemsarray = new String[nelem];
			for(;i<nelem;i++){
				filteredmenuitemsarray[i] = filteredmenuitems.get(i);
			}
			nonfilteredmenuitems = filteredmenuitemsarray;
		}
		return nonfilteredmenuitems;
	}
	
	/**
	 * Rebuilt on every call from the subscription_type_name setting; both filters call it, so
	 * texts and icons lose the same indexes as long as the setting does not change between the two
	 * calls in onCreate.
	 */
	private ArrayList<Integer> getExcludedMenuItems(){
		ArrayList<Integer> excluded_menu_items = new ArrayList<Integer>();
		if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe") == false && ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr") == false){
			//Not an IGN license : hide menu item 19
			excluded_menu_items.add(19);
		}
		return excluded_menu_items;
	}
	
	/**
	 * Same algorithm as filterMenuItemsTexts applied to icons; the two must remove identical
	 * indexes or MenuItem would pair labels with the wrong icons.
	 */
	private Integer[] filterMenuItemsIcons(Integer[] nonfilteredmenuitems){
		ArrayList<Integer> excluded_menu_items = getExcludedMenuItems();
		if(excluded_menu_items.size() != 0){
			int nelem = nonfilteredmenuitems.length;
			ArrayList<Integer> filteredmenuitems = new ArrayList<Integer>(nelem);
			for(int i = 0;i<nelem;i++){
				if(excluded_menu_items.contains(i) == false){
					Integer menu_item = nonfilteredmenuitems[i];
					filteredmenuitems.add(menu_item);
				}
			}
			int i = 0;
			nelem = filteredmenuitems.size();
			Integer[] filteredmenuitemsarray = new Integer[nelem];
			for(;i<nelem;i++){
				filteredmenuitemsarray[i] = filteredmenuitems.get(i);
			}
			nonfilteredmenuitems = filteredmenuitemsarray;
		}
		return nonfilteredmenuitems;
	}
	
	/**
	 * Unregisters the receiver registered in onCreate, before the superclass tears the activity
	 * down.
	 */
	public void onDestroy(){
		MessagesManager.hideLastToastMessage();

		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	public void onStop(){
		super.onStop();
	}

    /**
     * Path of the photo file that sendSharePhotoIntent resizes and shares; static, so every
     * instance sees the same value, and it starts empty.
     */
    private static String uriPhoto = "";
    private static final int ACTIVITY_TAKE_PICTURE = 1000;

	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
        // Reports the creation to the crash-reporting helper before any setup that could fail.
        ACRAUtils.reportOnCreate(this);
        mContext = this;
		
		// Resets the stored trail filter so a list opened later starts unfiltered; only
		// showTrackListScreen writes a new value, and only for a specific activity type.
		PreferencesManager.getInstance().putStringForPreference("filter", "");
		// Checked in order: the first matching identifier wins. Any identifier that starts with
		// "Android" gets the quatador menu, and everything else falls through to sitytour.
		if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("valdelesse")){
			menu_text = filterMenuItemsTexts(menu_text_vdl);
			menu_icon = filterMenuItemsIcons(menu_icon_vdl);
		}
		else if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("payschimay")){
			menu_text = filterMenuItemsTexts(menu_text_payschimay);
			menu_icon =filterMenuItemsIcons(menu_icon_payschimay);
		}
		else if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("veloloisirprovence")){
			menu_text = filterMenuItemsTexts(menu_text_veloloisirprovence);
			menu_icon = filterMenuItemsIcons(menu_icon_veloloisirprovence);
		}
		else if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("grsentiers")){
			// The grsentiers and fallback lists are used as declared, with no index exclusion.
			menu_text = menu_text_grsentiers;
			menu_icon = menu_icon_grsentiers;
		}
		else if(ApplicationSettingsManager.getStringForSetting("app_identifier").startsWith("Android")){
			menu_text = filterMenuItemsTexts(menu_text_quatador);
			menu_icon = filterMenuItemsIcons(menu_icon_quatador);
		}
		else{
			menu_text = menu_text_sitytour;
			menu_icon = menu_icon_sitytour;
		}
		// Window features must be requested before setContentView, which Android enforces by
		// throwing if the order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setTheme(android.R.style.Theme_Light_NoTitleBar);   
		
		setContentView(R.layout.screen_welcome);
		
		
		LinearLayout layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
		// An empty setting gives a white background; any other value is looked up by name among
		// this package's drawables.
		String imagefilename = ApplicationSettingsManager.getStringForSetting("menu_background_image");
		if(imagefilename.equals("")){
			layoutMenu.setBackgroundColor(Color.WHITE);
		}
		else{
			int resid = this.getResources().getIdentifier(imagefilename, "drawable", this.getPackageName());
			layoutMenu.setBackgroundResource(resid);
		}


		
		imgScrollBottom = (ImageView) findViewById(R.id.imgScrollBottom);
		
		menu = (GridView) findViewById(R.id.Menu);
		menu.setOnItemClickListener(this);
		menu.setAdapter(new MenuItem(this, R.layout.item_menu, menu_text));
		// The hint image below the grid is hidden as soon as the grid reports any scroll state
		// change or scroll callback.
		menu.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				imgScrollBottom.setVisibility(View.GONE);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				imgScrollBottom.setVisibility(View.GONE);
			}
        });

		
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.menuCarte);
		layout1.setOnClickListener(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.menuShare);
		// sharing_allowed defaults to true; when false the footer share button is removed from the
		// layout, and onCreateOptionsMenu leaves out the share entry too.
		if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed",true)){
			ll.setOnClickListener(this);
		}
		else{
			ll.setVisibility(View.GONE);
		}
		
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.menuParam);
		ll1.setOnClickListener(this);
		
		LinearLayout ll2 = (LinearLayout) findViewById(R.id.menuHelp);
		ll2.setOnClickListener(this);

        // Tells other screens, through the shared S state, that the menu is now the current screen
        // and that no return to the trail list is pending.
        S.lastscreenismenu = true;
        S.needsbacktotraillist = false;

        if(WelcomeScreen.searching_trail_guides == true){
            MessagesManager.showToastMessage(this,R.string.please_wait);
        }

        // Finishes this screen when the kill broadcast is received
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenvelin.KILL_BROADCAST");
        registerReceiver(receiver, filter);

        // The pending QR code URL is read and blanked with a synchronous commit before it is acted
        // on, so it is handled only once even though this path may finish the activity.
        String qrCodeUrl = FenvelinApplication.getPreferences().getString("qrcode-url","");
        SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
        ed.putString("qrcode-url","");
        ed.commit();

        if(!qrCodeUrl.equals("")){
        	// URLs with this prefix are treated as a trail catalogue: the URL is stored as
        	// trails_catalog_url and the screen finishes with result 1010 for the caller; any
        	// other non-empty URL opens with ACTION_VIEW.
        	if(qrCodeUrl.startsWith("https://qr.trailmaker.example/q/")){

                PreferencesManager.getInstance().putStringForPreference("trails_catalog_url", qrCodeUrl);
                setResult(1010);
                finish();
			}
        	else{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrCodeUrl));
				startActivity(browserIntent);
			}
        }

        // The rating prompt is configured only on the first onCreate in a process, because
        // S.alreadyLaunched is set to true right after and nothing here resets it.
        if(S.alreadyLaunched == false){
			String message =  getString(R.string.rateapp_message,ApplicationSettingsManager.getStringForSetting("app_name"));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			    .setTitle(getString(R.string.rateapp) + " " + ApplicationSettingsManager.getStringForSetting("app_name"))
			    .setMessage(message)
			    .setPositiveButton(getString(R.string.rateapp_positive), null)
			    .setNegativeButton(getString(R.string.rateapp_negative), null)
			    .setNeutralButton(getString(R.string.rateapp_later), null);
			// The library is told not to prompt after a crash and to wait at least 7 days and 15
			// launches, using the custom dialog built above.
			AppRate a = new AppRate(this);
			a.setShowIfAppHasCrashed(false);
			a.setCustomDialog(builder);
			a.setMinDaysUntilPrompt(7);
			a.setMinLaunchesUntilPrompt(15);
			a.init();
        }
        S.alreadyLaunched = true;
	}

    /**
     * The SOS screen opens only for users with an account; others get the account offer instead.
     */
    private void launchSOSScreen(){

        if(OfferSityAccountChecker.getInstance().checkHasSityAccount()){
            Intent it = new Intent(this,SOSScreen.class);
            startActivity(it);
        }
        else {
            OfferSityAccountChecker.getInstance().makeOffer(this);
        }

    }

    /**
     * Starts the companion app when it has a launch intent; otherwise opens its store details page
     * and only logs a warning when no activity can handle that URI.
     */
    private void launchVisitesPassion(){

        if(hasVisitesPassionInstalled()){

            Intent it = this.getPackageManager().getLaunchIntentForPackage(INTENT_APP_VISITES_PASSION);
            startActivity(it);
        }
        else{
            String packageName = INTENT_APP_VISITES_PASSION;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("Dispatcher", "Google Play is not installed; cannot install " + packageName);
            }

        }
    }

    private boolean hasVisitesPassionInstalled(){

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which is what this check relies on.
        Intent intentScan = this.getPackageManager().getLaunchIntentForPackage(INTENT_APP_VISITES_PASSION);

        if(intentScan != null){
            return true;
        }

        return false;
    }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
        // S.isGold is refreshed from the settings on every tap, before any branch runs.
        S.isGold = ApplicationSettingsManager.isSityTour();
		// Actions are chosen by label text rather than position, so one dispatcher serves every
		// product list and still works after filtering shifts positions.
		String menuitem_text = menu_text[position];

        AnalyticsTracker.instance().addEvent("WELCOME_MENU_ACTION", menuitem_text);

        // Branches are tested in order and the first matching label wins; the map and incident
        // branches each accept two labels so that the veloloisirprovence list reuses them.
        if (menuitem_text.equals(getString(R.string.MenuItemNameQRCode))) {

            // Build.VERSION.SDK is a string, so it is parsed first; for example "8" is greater
            // than DONUT (4), so the screen finishes with result 142, while 4 or less shows the
            // too-old message.
            final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sdkVersion > Build.VERSION_CODES.DONUT) {
                this.setResult(142);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this,R.string.alert_too_old_android_version);
            }
        }
        else if(menuitem_text.equals("Wikipedia")){
        	// The three options are copied into a String array so the click handler can find the
        	// chosen label by index.
        	ArrayList<String> options_list = new ArrayList<String>();
            options_list.add(getString(R.string.list_of_articles));
            options_list.add(getString(R.string.map));
            options_list.add(getString(R.string.MenuItemNameAugmentedReality));
            
            final Object[] options_array = options_list.toArray();
            final String[] options = new String[options_array.length];
            
            for(int i = 0;i< options_array.length;i++){
            	options[i] = options_array[i].toString();
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options); 
            
            builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int item) {
	                dialog.dismiss();
                    String selected_item = options[item];
                    if (selected_item.equals(getString(R.string.map))) {

                        // If setting the Wikipedia places type throws, the stack trace is printed,
                        // the map is not shown and the user stays on the menu with no message.
                        try {
                            PlacesTypesManager.getInstance().setCurrentPlacesType("Wikipedia");
                            S.dataSourceFlagType = S.DataSourceFlagType.Place;
                            showMapScreen();
                        } catch (PlacesTypesException e) {
                            e.printStackTrace();
                        } catch (PlaceProviderException e) {
                            e.printStackTrace();
                        }
                    } else if (selected_item.equals(getString(R.string.list_of_articles))) {
                        askPositionSource("Wikipedia");
                    } else if (selected_item.equals(getString(R.string.MenuItemNameAugmentedReality))) {
                        // Augmented reality needs a connection first and then a camera feature;
                        // only when both hold does the screen finish with result 143.
                        if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                setResult(143);
                                finish();
                            } else {
                                MessagesManager.showSimpleMessage(mContext, getString(R.string.not_available_for_device));
                            }
                        } else {
                            MessagesManager.showSimpleMessage(mContext, getString(R.string.alert_no_internet_connection));
                        }
                    }
	            }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (menuitem_text.equals(getString(R.string.help))) {
            ApplicationHelpGuide.showHelp(this);
        } else if (menuitem_text.equals("S.O.S.")) {
            launchSOSScreen();
        } else if (menuitem_text.equals(getString(R.string.MenuItemNamePrivacyPolicy))) {
            PrivacyPolicyUtils.showPrivacyPolicy(this);
        } else if (menuitem_text.equals(getString(R.string.take_photo))) {
            // With the recording preference set, the user picks between sharing a photo and a
            // point-of-interest photo; otherwise sharing starts directly.
            if (FenvelinApplication.getPreferences().getBoolean("recording", false)) {
                ArrayList<String> choice_list = new ArrayList<String>();
                choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.share_photo));
                choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.take_photo_poi));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choice_list);

                builder.setTitle(R.string.take_photo).setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Item 0 is share_photo because of the order the choices were added; any
                        // other index creates a POI photo.
                        if (item == 0) {
                            goToSharePicture();
                        } else {
                            goToCreatePicture();
                        }

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();


            } else {
                goToSharePicture();
            }

        } else if (menuitem_text.equals(getString(R.string.share))) {

            ApplicationAdviser.adviseApplication(this);
        } else if (menuitem_text.equals(getString(R.string.map)) || menuitem_text.equals(getString(R.string.vlp_map))) {
            showMapScreen();
        } else if (menuitem_text.equals(getString(R.string.menu_record))) {
            // Stores the showRecord action with a synchronous commit before leaving through
            // showMapScreen.
            SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
            ed.putString("notif-action", "showRecord");
            ed.commit();

            showMapScreen();
        } else if (menuitem_text.equals(getString(R.string.fenvelin_apps))) {
            AndroidUtils.InvokeMarket((Activity) mContext, "market://search?q=pub:\"Trailmaker Apps\"");
        } else if (menuitem_text.equals(getString(R.string.WordMyAccount))) {
            // My account sets reference location type 2 and opens the local list: with type -1 and
            // offline set, showTrackListScreen finishes with result 200 unless storage is short.
            ReferenceLocation.referencelocationtype = 2;
            showTrackListScreen(-1, "", true);
        } else if (menuitem_text.equals(getString(R.string.tourist_offices))) {
            // TabbedBrowserScreen takes its page and title as query parameters on the intent data
            // URI; the rambler code, about and agenda branches build the same kind of intent.
            Uri.Builder uri = new Uri.Builder();
            uri.appendQueryParameter("url", "file:///android_asset/html/offices.html");
            uri.appendQueryParameter("title", FenvelinApplication.getGlobalResources().getString(R.string.tourist_offices_long));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.setClassName(this, TabbedBrowserScreen.class.getName());
            i.setData(uri.build());
            startActivity(i);

        } else if (menuitem_text.equals(getString(R.string.videos))) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplechannel"));
            startActivity(browserIntent);
        } else if (menuitem_text.equals(getString(R.string.website))) {
            String website_url = ApplicationSettingsManager.getStringForSetting("website_url");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website_url));
            startActivity(browserIntent);
        } else if (menuitem_text.equals(getString(R.string.report_issue)) || menuitem_text.equals(getString(R.string.vlp_incident))) {
        	 // Three cases in order: location not started, where GPS is enabled through the
        	 // service if it is running and a message explains why no report opens; location
        	 // started but not valid, which shows the accuracy message; otherwise the report
        	 // screen opens with the current coordinates.
        	 if(!FenvelinLocationManager.getInstance().isStarted()){
                 // getService may return null, in which case nothing is enabled and no message is
                 // shown.
                 QuataDorService se = (QuataDorService)ServiceRunner.getInstance().getService();
                 if(se != null){
                     se.getAlarmInterface().enableMapGPS();
                     MessagesManager.showSimpleMessage(this,R.string.incident_report_nogps);
                 }
             }
             else if(!FenvelinLocationManager.getInstance().isLocationValid()){
                 MessagesManager.showSimpleMessage(this,R.string.incident_report_accuracy);
             }
            else{
             	double lat = FenvelinLocationManager.getInstance().getLatitude();
             	double lng = FenvelinLocationManager.getInstance().getLongitude();
                Intent reportIssueIntent = new Intent(this,ReportIncidentScreen.class);
                reportIssueIntent.putExtra("lat", lat);
                reportIssueIntent.putExtra("lng", lng);
                startActivity(reportIssueIntent);
            }

        }else if(menuitem_text.equals(getString(R.string.rambler_code))){
            Uri.Builder uri = new Uri.Builder();

            String language = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
            // German is served from the English asset folder; for identifier valdelesse and
            // language de the path becomes html/valdelesse_en/code_promeneur.html.
            if(language.equals("de")) {
            	language = "en";
            }
            uri.appendQueryParameter("url", "file:///android_asset/html/" + ApplicationSettingsManager.getStringForSetting("app_identifier") + "_" + language + "/code_promeneur.html");
            uri.appendQueryParameter("title", FenvelinApplication.getGlobalResources().getString(R.string.rambler_code));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.setClassName(this, TabbedBrowserScreen.class.getName());
            i.setData(uri.build());
            startActivity(i);

        }else if (menuitem_text.equals(getString(R.string.about))) {
            // The custom about page is used only when the product is sitytour-specific and
            // use_custom_about is set; otherwise a plain message shows the name and version.
            if(ApplicationSettingsManager.isSityTourSpecific() && ApplicationSettingsManager.getBooleanForSetting("use_custom_about")){
            	String language = getString(R.string.current_language);
            	String identifier = ApplicationSettingsManager.getStringForSetting("app_identifier");
            	// Falls back to the English folder when the localized about.html is missing from
            	// the assets.
            	if(FileUtils.isFileInAssets("html/"+ identifier + "_" +language+"/about.html") == false){
            		language = "en";
            	}
            	String url = "file:///android_asset/html/"+ identifier + "_" +language+"/about.html";
            	
            	Uri.Builder uri = new Uri.Builder();
           	 	uri.appendQueryParameter("url", url);
            	uri.appendQueryParameter("title", getString(R.string.about));
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	i.setClassName(this, TabbedBrowserScreen.class.getName());
            	i.setData(uri.build());
            	startActivity(i);
            }
            else{
            	String credits_translation = "";
            	// German builds add a translation credit line after the version.
            	if(getString(R.string.current_language).equals("de")){
            		credits_translation = "\n\nTranslation: Max Example";
            	}
            	MessagesManager.showSimpleMessage(this, ApplicationSettingsManager.getStringForSetting("app_name") + "\n\n" + getString(R.string.version) + " " + CompileInfo.getInstance().getCompleteVersionName() + credits_translation);
            }
        }else if (menuitem_text.equals(getString(R.string.vlp_agenda))) {
        	// The agenda page needs a connection and passes the current language in its URL.
        	if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
        		String loc = getString(R.string.current_language);
        		String url = "https://news.trailmaker.example/?lang=" + loc;
        		
        		Uri.Builder uri = new Uri.Builder();
        		uri.appendQueryParameter("url", url);
        		uri.appendQueryParameter("title", getString(R.string.vlp_agenda));
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        		i.setClassName(this, TabbedBrowserScreen.class.getName());
        		i.setData(uri.build());
        		startActivity(i);
        	}
        	else {
        		MessagesManager.showSimpleMessage(this,getString(R.string.alert_no_internet_connection));
        	}
        }
        else {
            // Every other label, including the activity types, weather, place categories and
            // "Visites Passion", first asks for a position source, and launchMenuAction runs only
            // once a source that supports it is picked.
            askPositionSource(menuitem_text);
        }
	}

    /**
     * Opens the photo screen with no extras.
     */
    private void goToSharePicture() {
        Intent it = new Intent(this, TakePhotoActivity.class);
        startActivity(it);
    }

    /**
     * Checked in order: a recorder status of 2 blocks with a message, then an invalid location
     * blocks with the accuracy message; only after both is the showRecordAndTakePhoto action
     * committed and the map shown.
     */
    protected void goToCreatePicture() {
        FenvelinLocationManager manager = FenvelinLocationManager.getInstance();
        if (TrackRecorder.getInstance().getCurrentStatus() == 2) {
            MessagesManager.showSimpleMessage(this, R.string.cpt_dialog_recording_problem);
        } else if (!manager.isLocationValid()) {
            MessagesManager.showSimpleMessage(this, R.string.AccuracyPOI);
        } else {
            SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
            ed.putString("notif-action", "showRecordAndTakePhoto");
            ed.commit();
            showMapScreen();
        }
    }

    /**
     * No request code is handled here; results go straight to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the choices from the location state: a valid fix offers GPS; a started but unsettled
     * location offers waiting plus the last position when that is valid; a stopped location offers
     * enabling GPS plus the last position when valid. Choosing the map centre is always offered
     * last.
     */
    private void askPositionSource(final String menuitem_text){
    	
	    final ArrayList<String> sources_list = new ArrayList<String>();
	    
	    
	    String message_text;
	    if(FenvelinLocationManager.getInstance().isStarted()){
	    	if(FenvelinLocationManager.getInstance().isLocationValid()){
	    		//GPS OK
	    		message_text = getString(R.string.valid_position_choose_source);
	    		sources_list.add(getString(R.string.source_gps));
	    	}
	    	else{
	    		//GPS SEARCHING
		    	message_text = getString(R.string.no_position_choose_source);
		        sources_list.add(getString(R.string.source_wait_gps));
			    if(FenvelinLocationManager.getInstance().isLastLocationValid()){
			    	sources_list.add(getString(R.string.source_last_position));
			    }
		    }
	    }
	    else{
	    	//GPS NOT STARTED
	    	message_text = getString(R.string.no_position_choose_source);
	        sources_list.add(getString(R.string.source_enable_gps));
		    if(FenvelinLocationManager.getInstance().isLastLocationValid()){
		       	sources_list.add(getString(R.string.source_last_position));
		    }
	    }
	    SharedPreferences settings = FenvelinApplication.getPreferences();
		// x0 and z0 are read from the app preferences; the centre-of-map choice is added only when
		// x0 is nonzero and z0 is above 8, so z0 = 9 adds it while z0 = 8 does not.
		int mReferenceLocationType = settings.getInt("x0",0);
		float mvz = settings.getFloat("z0",0);
		if(mReferenceLocationType != 0 && mvz > 8){
			sources_list.add(getString(R.string.source_center_map));
		}
		sources_list.add(getString(R.string.source_choose_map_center));
    	
	    // Copies into a String array so the click handler can look up the selected label by index.
	    final Object[] sources_array = sources_list.toArray();
	    final String[] sources = new String[sources_array.length];
	    for(int i = 0;i< sources_array.length;i++){
	    	sources[i] = sources_array[i].toString();
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sources); 
	    
	    builder.setTitle(message_text).setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int item) {
	        	

                dialog.dismiss();  
	        	String selected_item = sources[item];
                // Enabling GPS acts only when GPS following is off and launches no menu action;
                // the user must pick the item again afterwards. Picking the wait option matches no
                // branch and just closes the dialog.
                if(selected_item.equals(getString(R.string.source_enable_gps))){
                	if(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled") == false){
                		QuataDorService se = (QuataDorService)ServiceRunner.getInstance().getBinder().getService();
                		se.getAlarmInterface().enableMapGPS();
                	}
                }
                else if(selected_item.equals(getString(R.string.source_gps)) || selected_item.equals(getString(R.string.source_last_position))){
                	ReferenceLocation.referencelocationtype = 1;
                	launchMenuAction(menuitem_text);
                }
                else if(selected_item.equals(getString(R.string.source_choose_map_center))){
                	showMapScreen();
                }
                else if(selected_item.equals(getString(R.string.source_center_map))){
                	ReferenceLocation.referencelocationtype = 2;
                	launchMenuAction(menuitem_text);
                }
           	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	    
	    // Checked after the dialog is shown; the provider-disabled warning appears on top of it
	    // and the flag is reset by the call itself.
	    if(FenvelinLocationManager.getInstance().CheckAndResetWarnGPSProviderDisabled()){
	    	MessagesManager.showSimpleMessage(this,R.string.message_gps_setting_disabled);
	    }
	    
    }
	    
    /**
     * The free space is cast to int, so 7.8 becomes 7 in the text; the 10 stated as needed matches
     * the threshold in showTrackListScreen.
     */
    private void WarnNoFreeSpace(){
		int freespace = (int)StorageManager.getFreeStorageSpace();
    	
		String message = getString(R.string.NotEnoughSpace) + "\n";
		message += getString(R.string.FreeSpace) + " " + freespace + " " +  getString(R.string.word_megabyte) + "\n";
    	message += getString(R.string.needfreespace) + " " + 10 + " " +  getString(R.string.word_megabyte);

        MessagesManager.showSimpleMessage(this,message);

    }

    /**
     * With a connection the lists are downloaded straight away; without one the user is asked
     * whether to show local trails, and "no" does nothing.
     */
    private void confirmShowTrackListScreen(final int activitytype,final String filters){
		if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
			showTrackListScreen(activitytype,filters,false);
		}
		else{
			    new AlertDialog.Builder(this)
			    .setMessage(R.string.confirm_show_local_trails)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	showTrackListScreen(activitytype,filters,true);
			        }
			    })
			    .setNegativeButton(R.string.no,null)
			    .show();
			
		}
    }
    

    /**
     * Same flow as confirmShowTrackListScreen with activity type -1 and no filter.
     */
    private void confirmShowTrackTypeListScreen(){
		if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
			showTrackListScreen(-1,"",false);
		}
		else{
			    new AlertDialog.Builder(this)
			    .setMessage(R.string.confirm_show_local_trails)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	showTrackListScreen(-1,"",true);
			        }
			    })
			    .setNegativeButton(R.string.no,null)
			    .show();
			
		}
    }
    
    /**
     * Needs at least 10 units of free storage, otherwise only the warning is shown. The download
     * runs on a worker thread, and the screen finishes with a result code only when downloadLists
     * returns 0 or the offline path skipped it.
     */
    private void showTrackListScreen(final int activitytype,final String filters,final boolean offline){
		if(StorageManager.getFreeStorageSpace() < 10){
			WarnNoFreeSpace();
		}
		else{
				// Set before the thread starts so a screen created meanwhile sees that a search is
				// running.
				searching_trail_guides = true;
				if(offline == false){
					MessagesManager.showToastMessage(this,R.string.please_wait,false);
				}
				thread_search_trail_guides = new Thread(new Runnable(){
					public void run(){

						// Lists are always cleaned first, so the offline path works from whatever
						// TrailsManager holds locally without downloading.
						TrailsManager.cleanLists();
						int downloadresult = 0;
						if(offline == false){
							downloadresult = TrailsManager.downloadLists();
							// The please-wait toast shown before the thread started is removed
							// only after the download attempt ends.
							MessagesManager.hideLastToastMessage();
						}

                        // Cleared before the result is checked, so it also resets when the
                        // download fails.
                        searching_trail_guides = false;
					
						// A failed download leaves the screen open and hands the code to the
						// main-thread handler for the message.
						if(downloadresult != 0){
							handlerErrorObtainingTrailsList.sendEmptyMessage(downloadresult);
						}
						else{
							// Type -1 finishes with 400 online or 200 offline; any other type
							// stores the filter and finishes with 500 + type online or 300 + type
							// offline, so biking (5) gives 505 or 305.
							if(activitytype == -1){
								if(offline == false){
									WelcomeScreen.this.setResult(400);
								}
								else{
									WelcomeScreen.this.setResult(200);
								}
							}
							else{
								PreferencesManager.getInstance().putStringForPreference("filter",filters);
								if(offline == false){
									WelcomeScreen.this.setResult(500+activitytype);
								}
								else{
									WelcomeScreen.this.setResult(300+activitytype);
								}
							}
							WelcomeScreen.this.finish();
						}

					} 
					} ,"trail_guides_search");
					thread_search_trail_guides.start();
				
		}
    }
    
    
    /**
     * Marks the map as the current menu and returns result 100 to the caller; several menu actions
     * leave through here.
     */
    public void showMapScreen(){
        S.setCurrentMenu("Carte",false, true);
        this.setResult(100);
        finish();
    }
    
	@Override
	public void onClick(View view) {
		
		// Handles the footer buttons registered in onCreate; any other id is ignored.
		switch(view.getId())
		{
			case R.id.menuHelp :
				ApplicationHelpGuide.showHelpOrQuickGuide(this);
				break;
			case R.id.menuCarte: 
				showMapScreen();
				break;
			case R.id.menuShare :
				ApplicationAdviser.adviseApplication(this);
				break;
			case R.id.menuParam :
				// Settings clears the menu history before becoming the current menu, then returns
				// result 100.
				S.menuhistory.clear();
				S.setCurrentMenu("Settings", false, true);
				this.setResult(100);
				finish();
				break;
				
			default:  


		}
		
	}
	
	/**
	 * The back key asks for confirmation instead of closing; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				new AlertDialog.Builder(this).
					setTitle(R.string.quit_title).
					setMessage(R.string.quit_message).
				 	setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            // -1 equals Activity.RESULT_OK.
				            WelcomeScreen.this.setResult(-1);
				            WelcomeScreen.this.finish();
				        }
				    }).
					setNegativeButton(R.string.no, null).
					show();

					// Returning true consumes the key so the default back handling does not finish
					// the screen before the user answers.
					result = true;
				break;
	
			default:
				result = super.onKeyDown(keyCode,event);
		  }
		return result;
	}
	
    /**
     * Grid adapter that draws each cell from the outer menu_text and menu_icon arrays at the same
     * position; the superclass only receives menu_text, which sets the cell count.
     */
    public class MenuItem extends ArrayAdapter{
        public MenuItem(Context context, int textViewResourceId,
                        String[] objects) {
            super(context, textViewResourceId, objects);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A fresh row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.item_menu, parent, false);
            TextView tv = (TextView)row.findViewById(R.id.text);
            tv.setText(menu_text[position]);
            ImageView iv = (ImageView)row.findViewById(R.id.image);
            iv.setImageResource(menu_icon[position]);

            return row;
        }
    }

    /**
     * Returns the current local time as a 14-digit yyyyMMddHHmmss string; two calls within the
     * same second return the same value.
     */
    public static String buildResourcePath() {
        String s = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return s + format.format(new Date());
    }


    /**
     * Resizes the file at path in place using BitmapUtils' medium quality.
     */
    public static void resizePicture(String path){
        BitmapUtils.resizePictureFile(new File(path),BitmapUtils.QUALITY_MEDIUM);
    }


    /**
     * The photo at uriPhoto is resized before sharing, so the shared file is the reduced one; it
     * is sent as a JPEG file URI with the same text as title and body.
     */
    private void sendSharePhotoIntent(){

        resizePicture(uriPhoto);
        Uri uri = Uri.fromFile(new File(uriPhoto));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TITLE,getString(R.string.share_photo_taken));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_photo_taken));
        startActivity(shareIntent);
    }
    /**
     * Shares only the localized sitytour text as plain text.
     */
    private void sendShareIntent(){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,  getString(R.string.share_sitytour));
        startActivity(shareIntent);
    }

	/**
	 * The share entry follows the same sharing_allowed setting as the footer button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed",true)){
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		}
		return true;
	}
	
	/**
	 * Items are matched by title text; the map entry uses the two-argument setCurrentMenu, and the
	 * share entry, like any unmatched title, also returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean result = true;
	    if(item.getTitle().equals(getString(R.string.map))){
	    	S.setCurrentMenu("Carte",false);
	    	this.setResult(100);
            finish();
	    }
	    else if(item.getTitle().equals(getString(R.string.help))){
            ApplicationHelpGuide.showHelp(this);
        }
	    else{
	        if(item.getTitle().equals(getString(R.string.advise_application))){
	            ApplicationAdviser.adviseApplication(this);
	        }
	        result = super.onOptionsItemSelected(item);
	    }
		return result;
	}

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.instance().setScreenName(this);

        // The account offer check runs only on the first start of this screen in a process,
        // because the static flag is cleared right after.
        if(S.isFirstLaunchMenuScreen){
            OfferSityAccountChecker.getInstance().makeOfferIfNeeded(this);
            S.isFirstLaunchMenuScreen = false;
        }
    }

	protected void onPause()
    {
		super.onPause();
		// Only when the whole app goes to the background, and only for sitytour products, is the
		// GPS-inactive notification raised.
		if(AndroidUtils.isApplicationSentToBackground(this) && (ApplicationSettingsManager.isSityTour() || ApplicationSettingsManager.isSityTourSpecific())){
			FenvelinNotificationManager.firstNotifyGPSInactive();
		}
    }
	
	/**
	 * Maps a label to an activity type and a filter for the trail list, or to a places category,
	 * weather or a browser page; a label matching none of them shows the soon-available message.
	 */
	private void launchMenuAction(String menuitem_text){
        if (menuitem_text.equals(getString(R.string.walk))) {
            confirmShowTrackListScreen(0,"");
        } else if (menuitem_text.equals(getString(R.string.boucles_grsentiers))) {
            // The grsentiers loop, family and idea entries all use activity type 0 and differ only
            // by the filter stored for the list, such as "RB-".
            confirmShowTrackListScreen(0,"RB-");
        } else if (menuitem_text.equals(getString(R.string.famille_grsentiers))) {
            confirmShowTrackListScreen(0,"RF-");
        } else if (menuitem_text.equals(getString(R.string.idee_grsentiers))) {
            confirmShowTrackListScreen(0,"IR-");
        } else if (menuitem_text.equals(getString(R.string.biking))) {
            confirmShowTrackListScreen(5,"");
        } else if (menuitem_text.equals(getString(R.string.vlp_velo_loisir))) {
            // Filters beginning with "API|" are stored unchanged through showTrackListScreen.
            confirmShowTrackListScreen(5,"API|sit_type_velo_loisir=on");
        } else if (menuitem_text.equals(getString(R.string.vlp_velo_sportif))) {
            confirmShowTrackListScreen(5,"API|sit_type_velo_sportif=on");
        } else if (menuitem_text.equals(getString(R.string.vtt)) || menuitem_text.equals(getString(R.string.vlp_vtt))) {
            confirmShowTrackListScreen(6,"");
        } else if (menuitem_text.equals(getString(R.string.auto)) || menuitem_text.equals(getString(R.string.moto)) || menuitem_text.equals(getString(R.string.auto_moto))) {
            confirmShowTrackListScreen(7,"");
        } else if (menuitem_text.equals(getString(R.string.horse))) {
            confirmShowTrackListScreen(8,"");
        } else if (menuitem_text.equals(getString(R.string.running))) {
            confirmShowTrackListScreen(1,"");
        } else if (menuitem_text.equals(getString(R.string.nordicwalk))) {
            confirmShowTrackListScreen(2,"");
        } else if (menuitem_text.equals(getString(R.string.roller))) {
            confirmShowTrackListScreen(3,"");
        } else if (menuitem_text.equals(getString(R.string.viaferrata))) {
            confirmShowTrackListScreen(4,"");
        } else if (menuitem_text.equals(getString(R.string.sky))) {
            confirmShowTrackListScreen(9,"");
        } else if (menuitem_text.equals(getString(R.string.raket))) {
            confirmShowTrackListScreen(10,"");
        } else if (menuitem_text.equals(getString(R.string.more_activities))) {
            confirmShowTrackTypeListScreen();
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameWeather))) {

            // Weather needs a connection; the language comes from the language preference,
            // defaulting to the current resource language.
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

                SharedPreferences settings = FenvelinApplication.getPreferences();

                String lang = settings.getString("language", FenvelinApplication.getGlobalResources().getString(R.string.current_language));
                GeoPoint p = ReferenceLocation.getReferenceLocation();
                // The reference point holds microdegrees, so 50123456 becomes 50.123456 before
                // being placed in the URL.
                double latitude = (double) p.getLatitudeE6() / 1.0E6;
                double longitude = (double) p.getLongitudeE6() / 1.0E6;
                Uri.Builder uri = new Uri.Builder();
                uri.appendQueryParameter("url", "https://weather.trailmaker.example?lat=" + latitude + "&lon=" + longitude + "&lang=" + lang);
                uri.appendQueryParameter("title", getString(R.string.MenuItemNameWeather));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                i.setClassName(this, TabbedBrowserScreen.class.getName());
                i.setData(uri.build());
                startActivity(i);
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameSityPlacesRestaurants))) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("SityPlacesRestaurants", false, true);
                this.setResult(100);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals("Visites Passion")) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            	S.setCurrentMenu("SityPlacesVisitesPassion", false, true);
                this.setResult(100);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameSityPlacesLodging))) {
            S.setCurrentMenu("SityPlacesLodging", false, true);
            this.setResult(100);
            finish();
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameSityPlacesAttractions))) {
            S.setCurrentMenu("SityPlacesAttractions", false, true);
            this.setResult(100);
            finish();
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameGPlaceBars))) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("GPlaceBars", false, true);
                this.setResult(100);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameGPlaceAttractions))) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("GPlaceAttractions", false, true);
                this.setResult(100);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals("Wikipedia")) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("WikipediaList", false, true);
                this.setResult(100);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals("VisitesPassionList")) {
            ReferenceLocation.referencelocationtype = 2;
            S.setCurrentMenu("VisitesPassionList", false, true);
            this.setResult(100);
            finish();
        } else if (menuitem_text.equals(getString(R.string.MenuItemNameSityPlacesUsefulServices))) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("SityPlacesUsefulServices", false, true);
                this.setResult(100);
                finish();
            } else {
                MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals(getString(R.string.vlp_adherents))) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("SityPlacesAdherents_VLP", false, true);
                this.setResult(100);
                finish();
            }
            else {
                    MessagesManager.showSimpleMessage(this,getString(R.string.alert_no_internet_connection));
            }
        } else if (menuitem_text.equals(getString(R.string.vlp_equipements))) {
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                S.setCurrentMenu("SityPlacesEquipementsPublics_VLP", false, true);
                this.setResult(100);
                finish();
            }
            else {
                    MessagesManager.showSimpleMessage(this,getString(R.string.alert_no_internet_connection));
            }
        } else {
            MessagesManager.showSimpleMessage(this,getString(R.string.soon_available));
        }
	}

	/**
	 * Runs when the warner signals it is done; nothing happens if the activity is already
	 * finishing.
	 */
	@Override
	public void onWarnerFinishRoutine() {
		GLog.v("VisitesPassionDownload","Warner has finished routine.");
		if(!this.isFinishing()){
			
			// The warner is finalized and released before the choice dialog is built.
			mWarner.finalizeWarner();
			mWarner = null;


        	ArrayList<String> options_list = new ArrayList<String>();
            options_list.add(getString(R.string.list_of_articles));
            options_list.add(getString(R.string.map));
            
            final Object[] options_array = options_list.toArray();
            final String[] options = new String[options_array.length];
            
            for(int i = 0;i< options_array.length;i++){
            	options[i] = options_array[i].toString();
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ListAdapter listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options); 
            
            builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int item) {
	                dialog.dismiss();
	                String selected_item = options[item];
	                if(selected_item.equals(getString(R.string.map))){

	                	// The map option uses reference type 2 and place data before leaving
	                	// through showMapScreen; the list option goes through askPositionSource,
	                	// which ends in the VisitesPassionList branch of launchMenuAction.
	                	ReferenceLocation.referencelocationtype = 2;
	                	S.dataSourceFlagType = S.DataSourceFlagType.Place;
	                    showMapScreen();
	                }
	                else if(selected_item.equals(getString(R.string.list_of_articles))){
	                	askPositionSource("VisitesPassionList");
	                }
	            }
            });
            AlertDialog alert = builder.create();
            alert.show();
		}
	}

}
