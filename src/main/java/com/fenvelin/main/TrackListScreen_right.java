/*
 * Displays a sortable, filterable list of trails for one trail type and reports the user's choice
 * back to the launching screen through result codes. onCreate builds everything through
 * showTrackTypeScreen, which reads the row, scroll offset and sort order from the launching
 * intent, wires the buttons, then creates a TracksListAdapter via setTrackListAdapter. Sort
 * buttons change the order code and call refreshAdapterOrder, which sorts the adapter and redraws
 * the arrow icons through refreshUI. In SityTour mode the gold button opens TrailFilterWebScreen,
 * whose query goes through applyFilter to a remote call and is stored as the "trails_ids_filter"
 * preference that setTrackListAdapter reads. Leaving the screen always goes through setResult and
 * finish, encoding a trail ID, a row or a navigation target in the result code.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.TracksListAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.filters.ComplexNameFilter;
import com.fenvelin.libs.filters.IDsListFilter;
import com.fenvelin.libs.filters.TrackListFilter;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.util.GLog;
import com.sity.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TrackListScreen_right extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{


	private Context mContext;

	ListView lv;
	ImageButton leftTab,middleTab,goldButton,starButton,diffButton,timeButton,lengthButton,distButton;
	ImageView starImage,diffImage,timeImage,lengthImage,distImage;
	RelativeLayout goldFrame;
	TracksListAdapter tla;
	Button btnPhone,btnAccount,btnFenvelin;


	/**
	 * Index of the trail type, derived from the "row" extra minus 500; it selects both the type
	 * code and the icon in setTrackListAdapter and is added to 300 or 700 in result codes.
	 */
	int row=0;
	/**
	 * Sort code 1 to 10: odd codes are the first tap on a column, even codes the second. The
	 * default 5 sorts on distance with the up arrow, as refreshUI case 5 shows.
	 */
	int order=5;

	/**
	 * Per-column toggle state: 0 untouched, 1 after the odd code was chosen, -1 after the even
	 * code. For gold, 1 means on and -1 off. These start at 0 even when order comes from the
	 * intent, so the first tap on any column picks its odd code.
	 */
	int isgold=0,isstar=0,isdiff=0,istime=0,islenght=0,isdist=0;

	/**
	 * Request code that ties the TrailFilterWebScreen result to applyFilter in onActivityResult.
	 */
	private final int TRAIL_FILTER_SCREEN = 1;

	/**
	 * List position restored with setSelectionFromTop after each adapter rebuild and sent back to
	 * the parent so it can reopen this screen at the same place.
	 */
	private int mListViewOffset = 0;


	//Handler
	private Handler handlerErrorObtainingTrailsList = new Handler()
	{
		// Created with the no-argument Handler constructor while the activity is built, so
		// messages sent from the download thread in refreshTrailsLists are handled on the main
		// thread, where dialogs can be shown.
		public void handleMessage(android.os.Message msg) {
			// msg.what carries the value returned by TrailsManager.downloadLists; -3 selects the
			// radius message, and every other nonzero value gets the generic one.
			if (msg.what==-3)
			{
				MessagesManager.showSimpleMessage(mContext,R.string.MessageErrorObtainingTrailsListTooLargeRadius);
			}
			else
			{
				MessagesManager.showSimpleMessage(mContext,R.string.MessageErrorObtainingTrailsList);
			}
		};
	};

	@Override
	protected void onStart() {
		// onStart runs each time the activity becomes visible, so the screen name is reported on
		// every return, not only on creation.
		super.onStart();

		// Analytics
		AnalyticsTracker.instance().setScreenName(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		// Must run before setContentView in showTrackTypeScreen; Android rejects window features
		// requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = this;

		// stoping potentiel icon download don't need anymore
		AuthorIconManager.getInstance().stopDownload();

		showTrackTypeScreen();

	}

	/**
	 * Initialize the layout buttons (including the listeners)
	 */
	public void initButtons(){

		goldFrame = (RelativeLayout)findViewById(R.id.speclist_left_framegold);

		goldButton = (ImageButton) findViewById(R.id.speclist_right_ordergold);
		goldButton.setOnClickListener(this);
		// Keeps the button state in step with S.isGold, so isgold is 1 and the next tap takes the
		// "on" branch in onClick.
		if (S.isGold){
			isgold=1;
			goldButton.setImageResource(R.drawable.ic_trails_sitytour_on);
		}

		// In SityTour mode the gold button becomes the filter button; with "allow_api_filtering"
		// false it is hidden, so no filter can be opened or cleared from here.
		if (ApplicationSettingsManager.isSityTour()){
			if (ApplicationSettingsManager.getBooleanForSetting("allow_api_filtering", true)) {
				goldButton.setImageResource(R.drawable.ic_trails_filter_off);
			} else {
				goldButton.setVisibility(View.GONE);
			}
		}
		
		starButton = (ImageButton) findViewById(R.id.speclist_right_orderstar);
		starImage=(ImageView)findViewById(R.id.speclist_right_orderstar_sort);
		starButton.setOnClickListener(this);
		diffButton = (ImageButton) findViewById(R.id.speclist_right_orderdifficulty);
		diffImage=(ImageView)findViewById(R.id.speclist_right_orderdifficulty_sort);
		diffButton.setOnClickListener(this);
		timeButton = (ImageButton) findViewById(R.id.speclist_right_ordertime);
		timeImage=(ImageView)findViewById(R.id.speclist_right_ordertime_sort);
		timeButton.setOnClickListener(this);
		lengthButton = (ImageButton) findViewById(R.id.speclist_right_orderlong);
		lengthImage=(ImageView)findViewById(R.id.speclist_right_orderlong_sort);
		lengthButton.setOnClickListener(this);
		distButton = (ImageButton) findViewById(R.id.speclist_right_orderdisance);
		distImage=(ImageView)findViewById(R.id.speclist_right_orderdisance_sort);
		distButton.setOnClickListener(this);

		btnPhone=(Button)findViewById(R.id.speclist_right_leftbtn);
		btnPhone.setOnClickListener(this);

		btnAccount=(Button)findViewById(R.id.speclist_right_middlebtn);
		// In SityTour mode the account button is hidden and gets no listener, so its branch in
		// onClick cannot run.
		if (ApplicationSettingsManager.isSityTour()) {
			btnAccount.setVisibility(Button.GONE);
		} else {
			btnAccount.setOnClickListener(this);
		}

		btnFenvelin=(Button)findViewById(R.id.speclist_right_rightbtn);
		btnFenvelin.setOnClickListener(this);

		btnFenvelin.setText(getString(R.string.tabRandoFenvelin));

	}

	private void applyFilter(final String querystring) {
		if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
			MessagesManager.showToastMessage(mContext,R.string.please_wait);
			final Timer timer = new Timer();
			// The task cancels its own timer on its first run, so despite the one-second period
			// the network call runs once, off the UI thread.
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					GLog.i("trailfilter", "----- FILTERING -----");
					if (timer != null) {
						timer.cancel();
					}

					// The filter request starts from the IDs of the adapter currently shown.
					ArrayList<Integer> track_ids = tla.getTrackIDs();	

					try {
						track_ids = SityAPI.getFilteredTrailsIDs(false, 1000, track_ids, querystring);						
						// Stored before posting to the UI thread because setTrackListAdapter reads
						// this preference to build an IDsListFilter; the list also persists, so
						// later visits stay filtered until the gold button clears it.
						PreferencesManager.getInstance().putIntListForPreference("trails_ids_filter", track_ids);
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Rebuilds the adapter so the new ID filter takes effect, then
								// marks the button as filtered.
								setTrackListAdapter();
								goldButton.setImageResource(R.drawable.ic_trails_filter_on);
								MessagesManager.hideLastToastMessage();
							}
						});
					} catch (Exception e) {
						// Any failure, including an error from the remote call, leaves the stored
						// preference unchanged and only shows an error message.
						e.printStackTrace();
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MessagesManager.hideLastToastMessage();
								MessagesManager.showSimpleMessage(mContext, FenvelinApplication.getGlobalResources().getString(R.string.error_filtering_trails));
							}
						});	
					}																	
				}
			}, 0, 1000);
		} else {
			MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a cancelled filter screen, is ignored.
		if(requestCode==TRAIL_FILTER_SCREEN && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			String querystring = result;
			GLog.i("trailfilter", "query string returned = " + querystring);
			applyFilter(querystring);
		}
	}
	/**
	 * Clears all five sort toggles and their arrows; the gold state is not touched. Callers then
	 * set one column, so only one column is active at a time.
	 */
	public void allBase(){

		isdiff=0;
		diffButton.setImageResource(R.drawable.ic_trails_difficulty);
		diffImage.setVisibility(View.GONE);

		isdist=0;
		distButton.setImageResource(R.drawable.ic_trails_distance);
		distImage.setVisibility(View.GONE);

		islenght=0;
		lengthButton.setImageResource(R.drawable.ic_trails_length);
		lengthImage.setVisibility(View.GONE);

		isstar=0;
		starButton.setImageResource(R.drawable.ic_trails_quality);
		starImage.setVisibility(View.GONE);

		istime=0;
		timeButton.setImageResource(R.drawable.ic_trails_time);
		timeImage.setVisibility(View.GONE);

	}

	/**
	 * Resets icons and arrows only, leaving the toggle flags as they are; refreshUI uses it before
	 * showing the arrow for the current order.
	 */
	public void allImageBase(){

		diffButton.setImageResource(R.drawable.ic_trails_difficulty);
		diffImage.setVisibility(View.GONE);

		distButton.setImageResource(R.drawable.ic_trails_distance);
		distImage.setVisibility(View.GONE);

		lengthButton.setImageResource(R.drawable.ic_trails_length);
		lengthImage.setVisibility(View.GONE);

		starButton.setImageResource(R.drawable.ic_trails_quality);
		starImage.setVisibility(View.GONE);

		timeButton.setImageResource(R.drawable.ic_trails_time);
		timeImage.setVisibility(View.GONE);

	}


	private void showTrackTypeScreen() {

		setContentView(R.layout.speclist_right2);

		// The extra is offset by 500, so a missing extra yields row 0; for example 504 gives row
		// 4, which setTrackListAdapter maps to type code 12.
		row = getIntent().getIntExtra("row", 500) - 500;
		mListViewOffset = getIntent().getIntExtra("listViewOffset", 0);
		order = getIntent().getIntExtra("order", 5);// base for order
		
		//clear all the images which are not needed anymore
		AuthorIconManager.getInstance().clearImagesIfNeeded();

		// Must run before setTrackListAdapter, which sets goldButton's image and, through
		// refreshAdapterOrder and refreshUI, uses the sort arrow views.
		initButtons();


		setTrackListAdapter();

		refreshUI();
		
		
		
		boolean traildownloaddone = getIntent().getBooleanExtra("trail_download_done", false);
		if (traildownloaddone){
			// trail download done, we may show the tip
			if (ApplicationSettingsManager.getBooleanForSetting("use_sitytour_places", false)) {
				MessagesManager.showTipIfNeeded(this, "download_trail");
			} else {
				MessagesManager.showTipIfNeeded(this, "download_trail_no_places");
			}
		} else {
			// no trail download done, we may show the filtering tip if applicable
			if (ApplicationSettingsManager.isSityTour() && ApplicationSettingsManager.getBooleanForSetting("allow_api_filtering", true)) {
				MessagesManager.showTipIfNeeded(this, "filter_trails");	
			}
		}		
		// A stored "API|" filter is run again on each start. For "API|abc", split with limit -1
		// gives ["API", "abc"], so the query is "abc"; for "API|" the query is the empty string.
		String filters=PreferencesManager.getInstance().getStringForPreference("filter", "");
		if(filters!=null){
			if(filters.contains("API|")){
				String[] components = filters.split("\\|", -1);
				String querystring = components[1];
				applyFilter(querystring);
			}
		}


	}


	public void setTrackListAdapter() {


		int i = 0;
		// Maps the row to the type code passed to TracksListAdapter; rows 0 to 11 each have a
		// code, and any other row falls through with i left at 0, the same as row 11.
		switch (row) {
		case 0:
			// Tout chemin:
			i = 1;
			break;
		case 1:
			//50km:
			i = 4;
			break;
		case 2:
			//Ville:
			i = 10;
			break;
		case 3:
			//Via Ferrata:
			i = 9;
			break;
		case 4:
			//VTT:
			i = 12;
			break;
		case 5:
			//Randonn?e:
			i = 5;
			break;
		case 6:
			//Raide:
			i = 2;
			break;
		case 7:
			//Skate:
			i = 14;
			break;
		case 8:
			//Course:
			i = 7;
			break;
		case 9:
			//Caminando:
			i = 6;
			break;
		case 10:
			//Courir:
			i = 8;
			break;
		case 11:
			//automatic:
			i = 0;
			break;
		default:
			break;
		}
		
		//change the corresponding icon:
		ImageView imgIconType = (ImageView) findViewById(R.id.typeSport);
		// Row indexes the image array directly, so a row outside its bounds throws even though the
		// switch above tolerates it.
		imgIconType.setImageResource(S.mTypeImages[row]);

		TrackListFilter tlf = null;
		
		ArrayList<Integer> trails_ids_filter = PreferencesManager.getInstance().getIntListForPreference("trails_ids_filter");
		
		// A stored ID list takes precedence over the string filter; with neither, tlf stays null
		// and the adapter is unfiltered.
		if (trails_ids_filter != null) {
			goldButton.setImageResource(R.drawable.ic_trails_filter_on);
			tlf = new IDsListFilter(trails_ids_filter, "trails_ids_filter");
		} else if (!PreferencesManager.getInstance().getStringForPreference("filter", "").equals("")){
			String filterString = PreferencesManager.getInstance().getStringForPreference("filter", "");
			GLog.v("Filter", "filterString: "+filterString);
			// Strings containing "API|" are left to applyFilter, so while its request is pending
			// the list shows without a filter.
			if (filterString != null && !filterString.equals("") && !filterString.contains("API|")) {
				tlf = new ComplexNameFilter(filterString, "Boucle");
			}
		}


		tla = new TracksListAdapter(this,i, 800, order,tlf);

		lv = (ListView)findViewById(R.id.speclist_right_List);
		lv.setAdapter(tla);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}

			@Override
			public void onScroll(AbsListView listView, int firstVisible, int visibleCount, int totalCount) {
				// Gives the visible rows priority in the adapter; with firstVisible 3 and
				// visibleCount 5 the range passed is 3 to 7.
				tla.reorganizePriority(firstVisible,firstVisible+visibleCount-1);
			}
		});

		lv.setOnItemClickListener(this);
		// Applies the current gold and column ordering to the freshly built adapter, which also
		// redraws the arrows.
		refreshAdapterOrder();

		// Posted so the scroll runs on a later UI pass, after the new adapter is attached to the
		// list.
		lv.post(new Runnable() {

			@Override
			public void run() {
				lv.setSelectionFromTop(mListViewOffset,0);
				GLog.v("ListView", "Scroll content to " + mListViewOffset);
			}
		});

	}
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		// Only the back key is intercepted; every key, back included, still reaches the superclass
		// handler.
		case KeyEvent.KEYCODE_BACK:

			showTrackListType();

		}
		return super.onKeyDown(keyCode,event);
	}

	public void showTrackListType() {

		// Result 147 returns the parent to its home state; 400 is sent while
		// S.needsbacktotraillist is set.
		if(!S.needsbacktotraillist) {
			setResult(147);
		} else {
			setResult(400);
		}

		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		mListViewOffset = position;

		if(getIntent()!=null && getIntent().getExtras()!= null){
			String filterString=getIntent().getExtras().getString("filterString");

			//create intent and send in packet to track selected
			Intent it = new Intent();
			it.putExtra("filterParentString", filterString);
			it.putExtra("listViewOffset",mListViewOffset);
			it.putExtra("order",order);
			
			// Trail IDs are offset by 100000 so the parent can tell them from other result codes;
			// trail 42 gives 100042. The extras use the names showTrackTypeScreen reads, so the
			// parent can reopen this screen with the same scroll and sort.
			setResult(tla.getTrack(position).getTrailID()+100000,it);
		}else{
			//create intent and send in packet to track selected
			Intent it = new Intent();
			it.putExtra("listViewOffset",mListViewOffset);
			it.putExtra("order",order);
			setResult(tla.getTrack(position).getTrailID()+100000,it);
		}
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// The map item exists only in SityTour mode; the share item depends on "sharing_allowed",
		// true by default.
		if (ApplicationSettingsManager.isSityTour()){
			menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		}
		menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true)) {
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{

		boolean ret = true;
		// Items are told apart by title, so each title must stay distinct from the others.
		if (item.getTitle().equals(getString(R.string.map))){
			setResult(100);
			finish();

		} else if(item.getTitle().equals(getString(R.string.home_menu))) {
			setResult(147);
			finish();
		} else if(item.getTitle().equals(getString(R.string.help))) {
			ApplicationHelpGuide.showHelp(this);
		} else if(item.getTitle().equals(getString(R.string.advise_application))) {
			ApplicationAdviser.adviseApplication(this);
			// Sharing also passes the item to the superclass, and its return value decides what is
			// returned.
			ret = super.onOptionsItemSelected(item);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	public void onClick(View v) {

		int clickedId = v.getId();
		
		// The left button leaves with result row + 300, so row 3 gives 303; outside SityTour mode
		// it also turns S.isGold off.
		if (clickedId ==R.id.speclist_right_leftbtn) {
			if (!ApplicationSettingsManager.isSityTour()){
				S.isGold = false;
			}
			setResult(row + 300);
			finish();

		} else if (clickedId ==R.id.speclist_right_middlebtn){
			if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
				if (!ApplicationSettingsManager.isSityTour()){
					S.isGold = false;
				}
				// With the user list already loaded the screen finishes at once with row + 700;
				// otherwise refreshTrailsLists downloads the lists and finishes with the same code
				// only on success.
				if (TrailsManager.isUserListAvailable()){
					setResult(row + 700);
					finish();
				} else {
					//download the lists
					refreshTrailsLists(row + 700);
				}
			} else {
				MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);
			}
		} else if (clickedId ==R.id.speclist_right_orderdifficulty){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
			// Toggle pattern used by every sort column: a value of 1 picks the even code, 0 or -1
			// the odd one. Difficulty cycles 0 → order 1 (up), 1 → order 2 (down), -1 → order 1
			// again.
			if (isdiff!=-1 && isdiff!=0 ){

				allBase();

				isdiff=-1;
				diffImage.setVisibility(View.VISIBLE);
				diffImage.setImageResource(R.drawable.ic_sorting_down);

				order=2;
				refreshAdapterOrder();

			} else {

				allBase();

				isdiff=1;
				diffImage.setVisibility(View.VISIBLE);
				diffImage.setImageResource(R.drawable.ic_sorting_up);
				order=1;
				refreshAdapterOrder();

			}

		} else if (clickedId ==R.id.speclist_right_orderlong){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
			if (islenght!=-1 && islenght!=0 ){

				allBase();

				islenght=-1;
				lengthImage.setVisibility(View.VISIBLE);
				lengthImage.setImageResource(R.drawable.ic_sorting_down);

				order=4;
				refreshAdapterOrder();

			} else {

				allBase();

				islenght=1;
				lengthImage.setVisibility(View.VISIBLE);
				lengthImage.setImageResource(R.drawable.ic_sorting_up);

				order=3;
				refreshAdapterOrder();

			}

		} else if (clickedId ==R.id.speclist_right_orderdisance){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
			if (isdist!=-1 && isdist!=0 ){

				allBase();

				isdist=-1;
				distImage.setVisibility(View.VISIBLE);
				distImage.setImageResource(R.drawable.ic_sorting_down);

				order=6;
				refreshAdapterOrder();

			} else {

				allBase();

				isdist=1;
				distImage.setVisibility(View.VISIBLE);
				distImage.setImageResource(R.drawable.ic_sorting_up);

				order=5;
				refreshAdapterOrder();

			}

		} else if (clickedId ==R.id.speclist_right_ordertime){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
			if (istime!=-1 && istime!=0 ){

				allBase();

				istime=-1;
				timeImage.setVisibility(View.VISIBLE);
				timeImage.setImageResource(R.drawable.ic_sorting_down);

				order=8;
				refreshAdapterOrder();

			} else {

				allBase();

				istime=1;
				timeImage.setVisibility(View.VISIBLE);
				timeImage.setImageResource(R.drawable.ic_sorting_up);

				order=7;
				refreshAdapterOrder();

			}

		} else if (clickedId ==R.id.speclist_right_orderstar){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
			// Rating shows its arrows the other way round from the other columns: order 9 shows
			// the down arrow and order 10 the up arrow, matching refreshUI.
			if (isstar!=-1 && isstar!=0 ){

				allBase();

				isstar=-1;
				starImage.setVisibility(View.VISIBLE);
				starImage.setImageResource(R.drawable.ic_sorting_up);

				order=10;
				refreshAdapterOrder();

			} else {

				allBase();

				isstar=1;
				starImage.setVisibility(View.VISIBLE);
				starImage.setImageResource(R.drawable.ic_sorting_down);

				order=9;
				refreshAdapterOrder();

			}

		} else if (clickedId ==R.id.speclist_right_ordergold) {
			AnalyticsTracker.instance().addEvent("TRAILS", "SITYTOUR_FILTER");			
			// This branch runs whenever isgold is 0 or -1, in SityTour mode too; only once isgold
			// is 1 do taps reach the filter toggle below. allBase hides the arrows, and
			// refreshAdapterOrder then redraws the one for the unchanged order.
			if (isgold==-1|| isgold==0 ){
				allBase();
				S.isGold=true;
				isgold=1;
				goldButton.setImageResource(R.drawable.ic_trails_sitytour_on);
				refreshAdapterOrder();
			} else {
				if (ApplicationSettingsManager.isSityTour()){
					ArrayList<Integer> trails_ids_filter = PreferencesManager.getInstance().getIntListForPreference("trails_ids_filter");
					// A stored ID list means a filter is active, so the tap clears it and rebuilds
					// the adapter unfiltered; with no list it opens TrailFilterWebScreen, whose
					// result goes to onActivityResult.
					if (trails_ids_filter != null) {
						PreferencesManager.getInstance().putIntListForPreference("trails_ids_filter", null);
						goldButton.setImageResource(R.drawable.ic_trails_filter_off);
						setTrackListAdapter();
					} else {
						//if a connection is available, show the web screen, if not, show message
						if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {							
							Intent it=new Intent(this,TrailFilterWebScreen.class);
							startActivityForResult(it,TRAIL_FILTER_SCREEN);
						}else{
							MessagesManager.showSimpleMessage(this, getString(R.string.alert_no_internet_connection));
						}
					}
				} else {
					// Outside SityTour mode the second tap turns gold off and rebuilds the
					// adapter, whose refreshAdapterOrder applies orderOnGold(12).
					allBase();
					S.isGold=false;
					isgold=-1;
					goldButton.setImageResource(R.drawable.ic_trails_sitytour_off);
					setTrackListAdapter();
				}
			}
		}
	}



	/**
	 *
	 * Called when the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
	};

	private void refreshAdapterOrder() {

		lv = (ListView)findViewById(R.id.speclist_right_List);
		// This local shadows the field but refers to the same adapter that setTrackListAdapter
		// attached to the list.
		TracksListAdapter tla=(TracksListAdapter) lv.getAdapter();

		// Gold ordering is applied on every refresh, before the column sort; 11 is passed while
		// S.isGold is set and 12 otherwise.
		if (S.isGold){
			tla.orderOnGold(11);
		} else {
			tla.orderOnGold(12);
		}

		// An order outside 1 to 10 skips the column sort, leaving only the gold ordering.
		switch (order){
		case 1:
		case 2:
			tla.orderOnDifficulty(order);break;
		case 3:
		case 4:
			// Codes 3 and 4 come from the length button: orderOnDistance sorts on the trail's
			// length (Track.getDistance). Codes 5 and 6 come from the distance button: orderOnLenght
			// sorts on the distance from the reference location (Track.getLength).
			tla.orderOnDistance(order);break;
		case 5:
		case 6:
			tla.orderOnLenght(order);break;
		case 7:
		case 8:
			tla.orderOnTime(order);break;
		case 9:
		case 10:
			tla.orderOnStar(order);break;


		}
		// Tells the list to redraw its rows in the new order.
		tla.notifyDataSetChanged();

		refreshUI();

	}


	private void refreshUI() {

		// update the UI layout

		allImageBase();

		// After allImageBase hides every arrow, exactly one arrow is shown for orders 1 to 10 and
		// none for any other value.
		switch (order){
		case 1:
			//diff ->
			diffImage.setVisibility(View.VISIBLE);
			diffImage.setImageResource(R.drawable.ic_sorting_up);
			break;
		case 2:
			//diff <-
			diffImage.setVisibility(View.VISIBLE);
			diffImage.setImageResource(R.drawable.ic_sorting_down);
			break;
		case 3:
			//dist ->
			lengthImage.setVisibility(View.VISIBLE);
			lengthImage.setImageResource(R.drawable.ic_sorting_up);
			break;
		case 4:
			//dist <-
			lengthImage.setVisibility(View.VISIBLE);
			lengthImage.setImageResource(R.drawable.ic_sorting_down);
			break;
		case 5:
			//longueur ->
			distImage.setVisibility(View.VISIBLE);
			distImage.setImageResource(R.drawable.ic_sorting_up);
			break;
		case 6:
			//longueur <-
			distImage.setVisibility(View.VISIBLE);
			distImage.setImageResource(R.drawable.ic_sorting_down);
			break;
		case 7:
			//duree ->
			timeImage.setVisibility(View.VISIBLE);
			timeImage.setImageResource(R.drawable.ic_sorting_up);
			break;
		case 8:
			//duree <-
			timeImage.setVisibility(View.VISIBLE);
			timeImage.setImageResource(R.drawable.ic_sorting_down);
			break;
		case 9:
			//note ->
			starImage.setVisibility(View.VISIBLE);
			starImage.setImageResource(R.drawable.ic_sorting_down);
			break;
		case 10:
			//note <-
			starImage.setVisibility(View.VISIBLE);
			starImage.setImageResource(R.drawable.ic_sorting_up);
			break;

		}
	}


	/**
	 * Refresh the trails lists (depending the screen requesting the operation), then call a screen when it is finished
	 * @param screen_to_show_if_success the results for the next screen (should be RESULT=xx from the parent screen)
	 */
	private void refreshTrailsLists(final int screen_to_show_if_success) {
		// The download runs on its own thread; success calls setResult and finish from that
		// thread, while failures go to the handler for display.
		MessagesManager.showToastMessage(this, R.string.please_wait, false);
		new Thread(new Runnable() {
			public void run() {
				TrailsManager.cleanLists();
				// 0 means success; any other value is passed unchanged as the handler's message
				// code.
				int downloadresult = TrailsManager.downloadLists();
				MessagesManager.hideLastToastMessage();
				if (downloadresult==0) {
					setResult(screen_to_show_if_success);
					finish();
				} else {
					handlerErrorObtainingTrailsList.sendEmptyMessage(downloadresult);
				}
			}
		}).start();
	}
}
