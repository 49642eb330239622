/*
 * Shows the trails of one sport category as a sortable list and reports the user's choice back to
 * the calling activity through result codes before finishing. The category comes from the "row"
 * extra, and the initial sort and scroll position come from "order" and "listViewOffset". Each
 * time the category, filter or order changes, setTrackListAdapter builds a new TracksListAdapter
 * for them. Sort buttons flip a per-column toggle, set order and rebuild, and refreshUI then
 * redraws the arrows from order alone. Tapping a trail, a tab button, the back key or the map or
 * home menu entry ends the screen with a result code; a tab whose list is not yet held first
 * downloads it on a worker thread.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.fenvelin.libs.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for list taps and for every button wired in initButtons, and onClick
 * tells the buttons apart by view ID.
 */
public class TrackListScreen_left extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	Button btnPhone;
	Button btnAccount;
	Button btnFenvelin;
	ListView lv;
	TracksListAdapter tla;
	RelativeLayout goldFrame; 
	ImageButton goldButton;
	ImageButton starButton;
	ImageButton diffButton;
	ImageButton timeButton;
	ImageButton lengthButton;
	ImageButton distButton; 
	ImageButton middleTab;
	ImageButton rightTab;

	ImageView starImage; 
	ImageView diffImage;     
	ImageView timeImage; 
	ImageView lengthImage;
	ImageView distImage;

	/**
	 * Sport category index: the "row" extra minus 300, so an extra of 303 gives 3. It picks both
	 * the sport type passed to the adapter and the icon in S.mTypeImages, and it is added to 500
	 * or 700 to form the tab result codes.
	 */
	int row = 0;
	/**
	 * Current sort code, 1 to 10 as listed on refreshAdapterOrder; it stays 5 unless the intent
	 * carries "order".
	 */
	int order = 5;
	/**
	 * Per-column toggle states: 0 means the column is not the active sort, 1 follows a press that
	 * chose the odd code, and -1 follows a second press that chose the even one. isgold instead
	 * mirrors S.isGold, 1 when on, and allBase never resets it.
	 */
	int isgold=0;
	int isstar=0;
	int isdiff=0;
	int istime=0;
	int islenght=0;
	int isdist=0;
	/**
	 * List position to scroll back to. It is read from the intent and handed back on a trail tap,
	 * so the caller can reopen the list at the same spot.
	 */
	private int mListViewOffset = 0;

	/**
	 * The activity itself, kept so that timer, worker-thread and dialog callbacks can reach
	 * runOnUiThread and show messages.
	 */
	private Context mContext;

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);

		// The theme and the no-title feature are set before setContentView runs in
		// showTrackTypeScreen; Android requires requestWindowFeature to come before the content is
		// set.
		setTheme (android.R.style.Theme_Light_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AuthorIconManager.getInstance().stopDownload();
		mContext = this;
		showTrackTypeScreen();
		// Runs after showTrackTypeScreen, so its reset of the toggles and arrows follows the
		// indicator that refreshUI drew there.
		allBase();
	}

	/**
	 * Must run after setContentView, because every lookup here reads the speclist_left2 layout.
	 * The gold button starts lit when S.isGold is already set. In the SityTour build the gold
	 * frame and the middle tab are hidden, and the tab gets no click listener at all.
	 */
	public void initButtons()
	{ 
		goldFrame = (RelativeLayout)findViewById(R.id.speclist_left_framegold);
		goldButton = (ImageButton)findViewById(R.id.speclist_left_ordergold);
		goldButton.setOnClickListener(this);
		if (S.isGold){ isgold=1; goldButton.setImageResource(R.drawable.ic_trails_sitytour_on);}
		if (ApplicationSettingsManager.isSityTour()) goldFrame.setVisibility(View.GONE); // suppression flamme si appli SityTour

		starButton = (ImageButton)findViewById(R.id.speclist_left_orderstar);  
		starImage = (ImageView)findViewById(R.id.speclist_left_orderstar_sort);
		starButton.setOnClickListener(this); 

		diffButton = (ImageButton)findViewById(R.id.speclist_left_orderdifficulty);
		diffImage = (ImageView)findViewById(R.id.speclist_left_orderdifficulty_sort);
		diffButton.setOnClickListener(this);

		timeButton = (ImageButton)findViewById(R.id.speclist_left_ordertime); 
		timeImage = (ImageView)findViewById(R.id.speclist_left_ordertime_sort);
		timeButton.setOnClickListener(this);

		lengthButton = (ImageButton)findViewById(R.id.speclist_left_orderlong);   
		lengthImage  = (ImageView)findViewById(R.id.speclist_left_orderlong_sort);
		lengthButton.setOnClickListener(this);

		distButton = (ImageButton)findViewById(R.id.speclist_left_orderdisance); 
		distImage  = (ImageView)findViewById(R.id.speclist_left_orderdisance_sort);
		distButton.setOnClickListener(this);

		btnPhone = (Button)findViewById(R.id.speclist_left_leftbtn);
		btnPhone.setOnClickListener(this);

		btnAccount = (Button)findViewById(R.id.speclist_left_middlebtn);
		if (ApplicationSettingsManager.isSityTour()) // Si appli SityTour, j'enleve le tab2
			btnAccount.setVisibility(View.GONE);
		else
			btnAccount.setOnClickListener(this);

		btnFenvelin = (Button)findViewById(R.id.speclist_left_rightbtn);
		btnFenvelin.setOnClickListener(this);
		btnFenvelin.setText(getString(R.string.tabRandoFenvelin));

	}

	/**
	 * Returns every sort column except gold to its idle icon, a hidden arrow and toggle 0. The
	 * click handlers call it before setting the pressed column, so at most one column's toggle is
	 * nonzero.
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
	 * Reads the launch extras before initButtons and setTrackListAdapter run, because the adapter
	 * is built from row and order. A stored "filter" preference containing "API|" starts an
	 * asynchronous filter pass whose result replaces the adapter later.
	 */
	private void showTrackTypeScreen() {
		setContentView(R.layout.speclist_left2);

		// The caller encodes the category with an offset of 300; with no extra, 300 - 300 gives
		// category 0.
		row = getIntent().getIntExtra("row", 300) - 300;
		mListViewOffset = getIntent().getIntExtra("listViewOffset", 0);
		order = getIntent().getIntExtra("order", 5 );

		AuthorIconManager.getInstance().clearImagesIfNeeded();

		initButtons();
		setTrackListAdapter();
		refreshUI();
		String filters = PreferencesManager.getInstance().getStringForPreference("filter", "");
		if (filters != null && filters.contains("API|")) {
			// Takes the field between the first and second '|': "API|abc" gives "abc", and "API|"
			// gives an empty string because the -1 limit keeps trailing empty fields.
			final String querystring = filters.split("\\|", -1)[1];
			applyFilter(querystring);
		}
	}

	/**
	 * Filters the IDs of the trails currently shown through SityAPI off the UI thread and stores
	 * the surviving IDs under "trails_ids_filter". It then rebuilds the adapter, which picks up
	 * that preference as an IDsListFilter. The wait toast is hidden whether the filter succeeds or
	 * fails.
	 */
	private void applyFilter(final String querystring) {
		MessagesManager.showToastMessage(mContext, R.string.please_wait);
		final Timer timer = new Timer();
		timer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
						GLog.i("trailfilter", "----- FILTERING -----");
						// Cancelling on the first run makes the fixed-rate schedule fire only
						// once; the run that is already executing still completes.
						if (timer != null) timer.cancel();
						// Reads the IDs from whatever adapter tla holds when the timer fires.
						ArrayList<Integer> track_ids = tla.getTrackIDs();
						try {
							track_ids = SityAPI.getFilteredLocalTrailsIDs(track_ids, querystring);
							PreferencesManager.getInstance().putIntListForPreference("trails_ids_filter", track_ids);
							((Activity) mContext).runOnUiThread(new Runnable() {
								public void run() {
									setTrackListAdapter();
									MessagesManager.hideLastToastMessage();
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
							((Activity) mContext).runOnUiThread(new Runnable() {
								public void run() {
									MessagesManager.hideLastToastMessage();
									MessagesManager.showSimpleMessage(mContext, FenvelinApplication.getGlobalResources().getString(R.string.error_filtering_trails));
								}
							});
						}
					}
				},
				0, 1000);
	}

	/**
	 * Rebuilds the list from scratch on each call: it maps row to a sport type, chooses the
	 * filter, attaches a new adapter and listeners, applies the gold and column order, and then
	 * restores the scroll position.
	 */
	public void setTrackListAdapter()
	{
		int sportType;
		// Maps the category index to the sport type code the adapter takes. For example, row 3
		// gives 9, and any row outside 0..11 falls back to 0 like row 11.
		switch(row){
		case 0: sportType = 1; break;
		case 1: sportType = 4; break;
		case 2: sportType = 10; break;
		case 3: sportType = 9; break;
		case 4: sportType = 12; break;
		case 5: sportType = 5; break;
		case 6: sportType = 2; break;
		case 7: sportType = 14; break;
		case 8: sportType = 7; break;
		case 9: sportType = 6; break;
		case 10: sportType = 8; break;
		case 11: sportType = 0; break;
		default: sportType = 0; break;
		}

		ImageView imgIconType = (ImageView) findViewById(R.id.typeSport);
		// Unlike the switch above, this indexes S.mTypeImages with row directly, so row must be a
		// valid index of that array.
		imgIconType.setImageResource(S.mTypeImages[row]);

		TrackListFilter tlf = null;
		// A stored ID list from applyFilter takes precedence, and only without it is the intent's
		// "filterString" used. A missing or empty string leaves tlf null, meaning no filter.
		ArrayList<Integer> trails_ids_filter = PreferencesManager.getInstance().getIntListForPreference("trails_ids_filter");
		if (trails_ids_filter != null) {
			tlf = new IDsListFilter(trails_ids_filter, "trails_ids_filter");
		} else {
			if (getIntent() != null && getIntent().getExtras() != null) {
				String filterString = getIntent().getExtras().getString("filterString");
				if (filterString != null && !filterString.equals("")) {
					tlf = new ComplexNameFilter(filterString, "Boucle");
				}
			}
		}
		tla = new TracksListAdapter(this, sportType, 802, order, tlf);
		lv = (ListView)findViewById(R.id.speclist_left_List);
		lv.setAdapter(tla);

		// Listener de scrolling
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Passes the first and last visible positions; for example, 10 and 15 when six
				// rows starting at position 10 are on screen.
				tla.reorganizePriority(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
			}
		});
		lv.setOnItemClickListener(this);
		refreshAdapterOrder();

		// Posted so the scroll runs after the current UI-thread work, once the new adapter is
		// attached. mListViewOffset is a row position, shown at the top with no pixel offset.
		lv.post(new Runnable() {
			public void run() {
				lv.setSelectionFromTop(mListViewOffset, 0);
				GLog.v("ListView", "Scroll content to " + mListViewOffset);
			}
		});
	}

	/**
	 * Applies the gold ordering first (11 when gold, 12 otherwise), then the column sort. Orders
	 * come in pairs, odd ascending and even descending: 1-2 difficulty, 3-4 the trail's length
	 * (orderOnDistance), 5-6 the distance from the reference location (orderOnLenght), 7-8 time,
	 * 9-10 stars.
	 */
	private void refreshAdapterOrder() {
		lv = (ListView)findViewById(R.id.speclist_left_List);
		// Reads the adapter back from the list view instead of the field; after
		// setTrackListAdapter both refer to the same new instance.
		TracksListAdapter tla = (TracksListAdapter)lv.getAdapter();

		if (S.isGold){ tla.orderOnGold(11); }else{ tla.orderOnGold(12); }

		// Codes outside 1..10 match no case, which leaves only the gold ordering in effect.
		switch(order){
		case 1:
		case 2: tla.orderOnDifficulty(order); break;

		case 3:
		case 4: tla.orderOnDistance(order); break;

		case 5:
		case 6: tla.orderOnLenght(order); break;
		case 7:
		case 8: tla.orderOnTime(order);break; 
		case 9:
		case 10: tla.orderOnStar(order);break;
		}
		// notifyDataSetChanged redraws the rows in their new order, and refreshUI then aligns the
		// arrows with order.
		tla.notifyDataSetChanged();		
		refreshUI();

	}

	/**
	 * On back, the result is set and finish is called, and the key is still passed on to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showTrackListType();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showTrackListType()
	{
		// Returns 147 or 200 depending on S.needsbacktotraillist, which this screen only reads.
		if (!S.needsbacktotraillist){ setResult(147); }else{ setResult(200); }
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A trail tap ends the screen with the trail ID plus 100000 as the result code, so trail
		// 42 gives 100042 and the caller must subtract 100000. The tapped position and the current
		// order go back as extras so the list can be reopened in the same state.
		mListViewOffset = position;
		Intent it = new Intent();
		it.putExtra("listViewOffset",mListViewOffset);
		it.putExtra("order", order);
		setResult(100000 + tla.getTrack(position).getTrailID(), it); // je fais passer l'ID du parcours dans le code résultat
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		// The home entry exists only in the SityTour build, and the share entry only while the
		// "sharing_allowed" setting, true by default, holds.
		if( ApplicationSettingsManager.isSityTour() )
		{
			menu.add(R.string.home_menu)
			.setIcon(R.drawable.ic_bar_home);
		}
		menu.add(R.string.map)
		.setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help)
		.setIcon(R.drawable.ic_bar_help);
		if (ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true)) {
			menu.add(R.string.advise_application)
			.setIcon(R.drawable.ic_bar_share);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Entries are told apart by their title text, compared with the same strings used in
		// onCreateOptionsMenu. Map returns 100 and home returns 147, and both finish; help stays
		// on this screen.
		if (item.getTitle().equals(getString(R.string.map)))
		{ 
			S.setCurrentMenu("Carte", false);	
			setResult(100); 
			finish();  
		}
		else if (item.getTitle().equals(getString(R.string.home_menu)))
		{  
			setResult(147); 
			finish(); 
		}
		else if (item.getTitle().equals(getString(R.string.help)))
		{ 
			ApplicationHelpGuide.showHelp(this);
		}
		else
		{
			if (item.getTitle().equals(getString(R.string.advise_application)))
			{
				ApplicationAdviser.adviseApplication(this);
			}
			// The share entry and any unmatched item return the default handling's value instead
			// of true.
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	/**
	 * Both tabs need a connection. When the needed list is already held, they finish at once with
	 * row plus 700 for the middle tab or row plus 500 for the right tab, e.g. 703 or 503 for row
	 * 3. Otherwise they download the list first through refreshTrailsLists.
	 */
	@Override
	public void onClick(View v) {  
		int viewId = v.getId();

		if (viewId == R.id.speclist_left_middlebtn) { // BUTTON MY TOURS 
			// Je dois vérifier si la liste des Tracks sur fenvelin est déjà téléchargée. Si oui, afficher la liste. Sinon, telecharger dans un thread et afficher après
			if( FenvelinConnectivityManager.getInstance().isConnectionEnabled() )
			{
				if (TrailsManager.isUserListAvailable()) {
					setResult(row + 700);
					finish();
				}else{
					refreshTrailsLists(row + 700);
				}
			}else{
				MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);	
			}
		}
		else if (viewId == R.id.speclist_left_rightbtn) {  // BUTTON TOUR GEOLIVE / RADIUS

			// Je dois vérifier si la liste des Tracks autour de moi est déjà téléchargée. Si oui, afficher la liste. Sinon, telecharger dans un thread et afficher après
			if( FenvelinConnectivityManager.getInstance().isConnectionEnabled() )
			{
				if (TrailsManager.isRadiusListAvailable()) {
					setResult(row + 500);
					finish();
				}else{
					refreshTrailsLists(row + 500);
				}
			}else{
				MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);	
			}
		}

		else if (viewId == R.id.speclist_left_orderdifficulty) 
		{		
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
			// A press on a column whose toggle is 1 selects the even code and sets the toggle to
			// -1; a press from 0 or -1 selects the odd code and sets it to 1, so repeated presses
			// alternate 1, 2, 1. refreshUI redraws the arrow from order during
			// setTrackListAdapter.
			if (isdiff !=-1 && isdiff != 0){ 
				allBase();
				isdiff=-1;   	

				diffImage.setVisibility(View.VISIBLE);
				diffImage.setImageResource(R.drawable.ic_sorting_down);

				order = 2;
				setTrackListAdapter();

			} else {    				
				allBase();
				isdiff=1;    
				diffImage.setVisibility(View.VISIBLE);
				diffImage.setImageResource(R.drawable.ic_sorting_up);
				order = 1;
				setTrackListAdapter();
			}
		}

		else if (viewId == R.id.speclist_left_orderlong) 
		{	
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");

			// The length column uses codes 3 and 4, which refreshAdapterOrder sends to
			// orderOnDistance.
			if (islenght !=-1 && islenght != 0){ 
				allBase();
				islenght=-1;   	

				lengthImage.setVisibility(View.VISIBLE);
				lengthImage.setImageResource(R.drawable.ic_sorting_down);

				order = 4;
				setTrackListAdapter();

			} 				    
			else 
			{  
				allBase();
				islenght=1;    
				lengthImage.setVisibility(View.VISIBLE);
				lengthImage.setImageResource(R.drawable.ic_sorting_up);
				order = 3;
				setTrackListAdapter();
			}
		}
		else if (viewId == R.id.speclist_left_orderdisance) {		
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");

			// The distance column uses codes 5 and 6, which refreshAdapterOrder sends to
			// orderOnLenght.
			if (isdist !=-1 && isdist != 0) {
				allBase();
				isdist=-1;   

				distImage.setVisibility(View.VISIBLE);
				distImage.setImageResource(R.drawable.ic_sorting_down);
				order = 6;
				setTrackListAdapter();

			} else {  

				allBase();
				isdist=1;   
				distImage.setVisibility(View.VISIBLE);
				distImage.setImageResource(R.drawable.ic_sorting_up);
				order = 5;
				setTrackListAdapter();
			}
		}

		else if (viewId == R.id.speclist_left_ordertime) {		
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");

			// Uses the same toggle as difficulty, with codes 7 and 8.
			if (istime !=-1 && istime != 0) {
				allBase();
				istime=-1;    	
				timeImage.setVisibility(View.VISIBLE);
				timeImage.setImageResource(R.drawable.ic_sorting_down);
				order = 8;
				setTrackListAdapter();

			} else {

				allBase();
				istime=1;   
				timeImage.setVisibility(View.VISIBLE);
				timeImage.setImageResource(R.drawable.ic_sorting_up);
				order = 7;
				setTrackListAdapter();
			}
		}

		else if (viewId == R.id.speclist_left_orderstar) {		
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");

			// The star arrows are the reverse of the other columns: code 10 shows the up arrow and
			// 9 the down arrow, matching refreshUI.
			if (isstar != -1 && isstar != 0) {
				allBase();
				isstar=-1;   
				starImage.setVisibility(View.VISIBLE);
				starImage.setImageResource(R.drawable.ic_sorting_up);
				order = 10;
				setTrackListAdapter();

			} else {
				allBase();
				isstar=1;
				starImage.setVisibility(View.VISIBLE);
				starImage.setImageResource(R.drawable.ic_sorting_down);
				order = 9;
				setTrackListAdapter();
			}
		}


		else if (viewId == R.id.speclist_left_ordergold) 
		{		
			AnalyticsTracker.instance().addEvent("TRAILS", "SITYTOUR_FILTER");

			// When gold is on, a press in the SityTour build only offers a store search and
			// changes nothing; in other builds it turns S.isGold off. When gold is off or
			// untouched, a press turns it on. refreshAdapterOrder reads that static flag, and
			// order is kept, so the current column sort is reapplied.
			if (isgold != -1 && isgold != 0) {   		
				if( ApplicationSettingsManager.isSityTour() ) // Si appli SityTour, demande télécharger appli Fenvelin
				{
					/* demande si on veut telecharger l'appli fenvelin */
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.MessageDisableSityTourFilter);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AndroidUtils.InvokeMarket((Activity)mContext,"market://search?q=fenvelin");
						}
					});
					builder.setNegativeButton(R.string.no, null);
					builder.show();
				} else {

					allBase();
					S.isGold =false;
					isgold=-1;
					goldButton.setImageResource(R.drawable.ic_trails_sitytour_off);
					setTrackListAdapter();
				}
			} else {
				allBase();
				S.isGold =true;
				isgold=1;
				goldButton.setImageResource(R.drawable.ic_trails_sitytour_on);
				setTrackListAdapter();

			}
		} 

	} 

	/**
	 * Created on the thread that builds the activity, so failures reported by the
	 * refreshTrailsLists worker are shown on the UI thread. A what of -3 gets the too-large-radius
	 * message, and every other code gets the generic one.
	 */
	private Handler handlerErrorObtainingTrailsList = new Handler() {
		public void handleMessage(Message msg) {
			if( msg.what == -3 ) // rayon de recherche trop grand
			{
				MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsListTooLargeRadius);
			}else{
				MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsList);
			}
		}
	};

	/**
	 * Clears and redownloads the trail lists on a new thread. A download result of 0 finishes the
	 * screen with the requested code; any other value is forwarded to the handler as the message's
	 * what.
	 */
	private void refreshTrailsLists(final int screen_to_show_if_success) {
		MessagesManager.showToastMessage(this, R.string.please_wait, false);

		new Thread(new Runnable() {
			public void run() {
				TrailsManager.cleanLists();
				int downloadresult = TrailsManager.downloadLists();
				MessagesManager.hideLastToastMessage();
				if( downloadresult == 0 )
				{
					setResult(screen_to_show_if_success);
					finish();
				}else{
					handlerErrorObtainingTrailsList.sendEmptyMessage(downloadresult);				
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Derives the arrows from order alone. allImageBase hides all of them, then the column for
	 * order shows an up arrow on odd codes and a down arrow on even ones, stars excepted (9 down,
	 * 10 up). The toggle fields are left untouched.
	 */
	private void refreshUI() { // Met à jour les indicateurs de tri
		allImageBase();

		switch(order)
		{
		case 1: 
			diffImage.setVisibility(View.VISIBLE);
			diffImage.setImageResource(R.drawable.ic_sorting_up);

			break;
		case 2:
			diffImage.setVisibility(View.VISIBLE);
			diffImage.setImageResource(R.drawable.ic_sorting_down);

			break;

		case 3: 
			lengthImage.setVisibility(View.VISIBLE);
			lengthImage.setImageResource(R.drawable.ic_sorting_up);
			break;
		case 4:
			lengthImage.setVisibility(View.VISIBLE);
			lengthImage.setImageResource(R.drawable.ic_sorting_down);

			break;

		case 5: 
			distImage.setVisibility(View.VISIBLE);
			distImage.setImageResource(R.drawable.ic_sorting_up);


			break;
		case 6:
			distImage.setVisibility(View.VISIBLE);
			distImage.setImageResource(R.drawable.ic_sorting_down);

			break;
		case 7: 
			timeImage.setVisibility(View.VISIBLE);
			timeImage.setImageResource(R.drawable.ic_sorting_up);

			break;
		case 8:
			timeImage.setVisibility(View.VISIBLE);
			timeImage.setImageResource(R.drawable.ic_sorting_down);

			break;
		case 9:
			starImage.setVisibility(View.VISIBLE);
			starImage.setImageResource(R.drawable.ic_sorting_down);

			break;
		case 10:
			starImage.setVisibility(View.VISIBLE);
			starImage.setImageResource(R.drawable.ic_sorting_up);

			break;

		}
	}

	/**
	 * Performs the same visual reset as allBase but keeps the toggle fields, so a later press
	 * still sees which column was active.
	 */
	public void allImageBase()
	{ 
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
}
