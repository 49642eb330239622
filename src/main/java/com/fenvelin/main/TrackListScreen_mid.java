/*
 * Shows the trails of one chosen sport as a sortable list and reports the user's choice back to
 * the calling screen through result codes. onCreate builds the screen through showTrackTypeScreen,
 * which reads the sport row, sort code and scroll offset from the Intent, wires the buttons,
 * builds a TracksListAdapter and applies the sort. The sort buttons change the shared order field
 * and the per-column toggle fields, then rebuild the adapter, so each click both re-sorts the list
 * and redraws the arrow icons. Picking a trail, the bottom buttons, the back key and the menu all
 * end with setResult and finish, with the outcome encoded in the result code.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import com.fenvelin.adapters.TracksListAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.filters.ComplexNameFilter;
import com.fenvelin.libs.filters.TrackListFilter;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.util.GLog;
import com.sity.R;

public class TrackListScreen_mid extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	ListView lv = null;
	Context mContext;
	TracksListAdapter tla;
	/**
	 * Sport index, found by subtracting 700 from the "row" extra, so a missing extra (default 700)
	 * gives 0; setTrackListAdapter maps 0 to 11 to a track type.
	 */
	int row = 0;
	/**
	 * Sort code handed to the adapter: odd and even values pair up as the two directions of one
	 * column, 1 to 10 in all; default 5.
	 */
	int order = 5;

	// Gold and orders
	int isgold = 0;
	/**
	 * Column toggles: 0 means not chosen since the last reset, 1 the first direction, -1 the
	 * second; onClick flips between 1 and -1, and allBase puts all but isgold back to 0.
	 */
	int isstar = 0;
	int isdiff = 0;
	int istime = 0;
	int islenght = 0;
	int isdist = 0;

	// buttons
	ImageButton middleTab;
	ImageButton rightTab;
	Button btnPhone;
	Button btnAccount;
	Button btnFenvelin;

	// ImageButton Order
	RelativeLayout goldFrame;
	ImageButton goldButton;

	ImageView starImage;
	ImageButton starButton;

	ImageView diffImage;
	ImageButton diffButton;

	ImageView timeImage;
	ImageButton timeButton;

	ImageView lengthImage;
	ImageButton lengthButton;

	ImageView distImage;
	ImageButton distButton;
	
	/**
	 * Position of the row to put at the top of the list; read from the Intent, changed when a
	 * trail is picked and sent back in the result so the caller can restore it.
	 */
	private int mListViewOffset = 0;


	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
    	mContext = this;
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AuthorIconManager.getInstance().stopDownload();
		showTrackTypeScreen();
		//We check that the user is logged in
		if(!getSharedPreferences("PrefFile", 0).getBoolean("registered", false)){
			Toast.makeText(this, R.string.not_logged_in, Toast.LENGTH_LONG).show();
			setResult(105);
			finish();
		}
	}


    /**
     * Must run after setContentView, since every field here comes from findViewById; allBase,
     * allImageBase and refreshUI use these views and would fail if called first. The SityTour
     * button starts in the "on" state when the global S.isGold is set, and its frame is hidden
     * entirely in SityTour mode.
     */
    public void initButtons(){
    	
    	goldFrame = (RelativeLayout) findViewById(R.id.speclist_mid_framegold);
    	goldButton = (ImageButton) findViewById(R.id.speclist_mid_ordergold);
    	goldButton.setOnClickListener(this);
        
        if(S.isGold){
        	isgold=1;
	        goldButton.setImageResource(R.drawable.ic_trails_sitytour_on);
        }
        
        if (ApplicationSettingsManager.isSityTour()) {
        	goldFrame.setVisibility(View.GONE);
        }
        
        starButton = (ImageButton) findViewById(R.id.speclist_mid_orderstar);
        starImage = (ImageView) findViewById(R.id.speclist_mid_orderstar_sort);
    	starButton.setOnClickListener(this);

        diffButton = (ImageButton) findViewById(R.id.speclist_mid_orderdifficulty);
    	diffImage = (ImageView) findViewById(R.id.speclist_mid_orderdifficulty_sort);
        diffButton.setOnClickListener(this);

        timeButton = (ImageButton) findViewById(R.id.speclist_mid_ordertime);
    	timeImage = (ImageView) findViewById(R.id.speclist_mid_ordertime_sort);
        timeButton.setOnClickListener(this);


        lengthButton = (ImageButton) findViewById(R.id.speclist_mid_orderlong);
    	lengthImage = (ImageView) findViewById(R.id.speclist_mid_orderlong_sort);
        lengthButton.setOnClickListener(this);

        distButton = (ImageButton) findViewById(R.id.speclist_mid_orderdisance);
    	distImage = (ImageView) findViewById(R.id.speclist_mid_orderdisance_sort);
        distButton.setOnClickListener(this);

		btnPhone = (Button) findViewById(R.id.speclist_mid_leftbtn);
		btnPhone.setOnClickListener(this);

		btnAccount = (Button) findViewById(R.id.speclist_mid_middlebtn);
		btnAccount.setOnClickListener(this);

		btnFenvelin = (Button) findViewById(R.id.speclist_mid_rightbtn);
		btnFenvelin.setOnClickListener(this);
    }

    /**
     * Resets every sort column to its plain icon, hides every arrow and sets the toggles to 0, so
     * the next click on any column starts at its first direction; isgold is left as it is.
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
    	istime=0;
    	isstar=0;
    	starButton.setImageResource(R.drawable.ic_trails_quality);
    	starImage.setVisibility(View.GONE);
    	timeButton.setImageResource(R.drawable.ic_trails_time);
    	timeImage.setVisibility(View.GONE);
    }


    /**
     * S'occupe d'initialiser l'affichage et les listeners de l'écran d'affichage des listes de traces suivant le sport
     */
	private void showTrackTypeScreen()
	{
		// The layout is set first because initButtons and setTrackListAdapter look up its views.
		setContentView(R.layout.speclist_mid2);

		//Récupérer le sport choisi
 		row = getIntent().getIntExtra("row", 700)-700;
		mListViewOffset = getIntent().getIntExtra("listViewOffset", 0);
 		order = getIntent().getIntExtra("order", 5);

		AuthorIconManager.getInstance().clearImagesIfNeeded();
		// Inits buttons
		initButtons();
		// Init Trackadapter
		setTrackListAdapter();
		refreshUI();
	}		

    /**
     * Maps the sport row to the track type id passed to the adapter, for example row 2 gives type
     * 10 and row 11 gives 0; a row outside 0 to 11 keeps i at 0. The header icon is looked up in
     * S.mTypeImages by row itself, not by the mapped type.
     */
    public void setTrackListAdapter() {
    	
        int i=0;
        switch (row)
        {
        case 0 : // promeneurs
        	i = 1;
            break;
		case 1 : // running
            i = 4;
			break;
		case 2 : // vttxc
			i = 10;
			break;
		case 3 : // vttdh
			i = 9;
			break;
        case 4 : // zaligan
        	i = 12;
        	break;
        case 5 : // Velo Sport
        	i = 5;
        	break;
        case 6 : // randonnee
        	i = 2;
        	break;
        case 7 : // cani rando
        	i = 14;
        	break;
        case 8 : // trailwalking
        	i = 7;
        	break;
        case 9 : // raquettes
        	i = 6;
        	break;
		case 10 : // Ski
			i = 8;
			break;
		case 11 : // Autre
			i = 0 ;
			break;
        }
        ImageView imgIconType = (ImageView) findViewById(R.id.typeSport);
        imgIconType.setImageResource(S.mTypeImages[row]);
    
        TrackListFilter tlf = null;
        // A name filter is built only for a non-empty "filterString" extra; otherwise the adapter
        // gets a null filter.
        if(getIntent() != null && getIntent().getExtras() != null){
	        String filterString = getIntent().getExtras().getString("filterString");
	        if(filterString != null && !filterString.equals("")){
	        	tlf = new ComplexNameFilter(filterString, "Boucle");
	        }
        }

        // A new adapter is built on every call, so each sort or SityTour click replaces the list
        // contents rather than re-sorting the old adapter.
        tla = new TracksListAdapter(this,i,801,order,tlf);
        
        lv = (ListView) findViewById(R.id.speclist_mid_List);
        lv.setAdapter(tla);
        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Passes the visible range to the adapter, for example first item 3 with 5 visible
				// gives 3 to 7.
				tla.reorganizePriority(firstVisibleItem, firstVisibleItem+visibleItemCount-1);				
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
        });
        lv.setOnItemClickListener((android.widget.AdapterView.OnItemClickListener) this);
        
        // Applies the gold step and the sort for the current order before the first draw, then
        // refreshes the arrows.
        refreshAdapterOrder();
        // Posted so the scroll runs after the list has been laid out with the new adapter; each
        // rebuild after a sort click also scrolls back to the stored offset.
        lv.post(new Runnable() {
			
			@Override
			public void run() {
				// Code here will run in UI thread
				lv.setSelectionFromTop(mListViewOffset, 0);
				GLog.v("ListView", "Scroll content to "+mListViewOffset);
			}
		});
    }
    
	/**
	 * Reads the adapter back from the ListView, which holds the one just set by
	 * setTrackListAdapter. The gold step always runs first, with 11 when S.isGold is set and 12
	 * otherwise; then the order code picks one adapter method, with codes 3 and 4 going to
	 * orderOnDistance and 5 and 6 to orderOnLenght. A code outside 1 to 10 applies only the gold
	 * step.
	 */
	private void refreshAdapterOrder() {
        lv = (ListView) findViewById(R.id.speclist_mid_List);        
        TracksListAdapter tla = (TracksListAdapter)lv.getAdapter();
        if(S.isGold) {
        	tla.orderOnGold(11);
        } else {
        	tla.orderOnGold(12);
        }
        switch(order) {
        	case 3:
        	case 4: {
        		tla.orderOnDistance(order);
        		break;
        	}
        	case 1:
        	case 2: {
        		tla.orderOnDifficulty(order);
        		break;
        	}
        	case 9:
        	case 10: {
        		tla.orderOnStar(order);
        		break;
        	}
        	case 5:
        	case 6: {
        		tla.orderOnLenght(order);
        		break;
        	}
        	case 7:
        	case 8: {
        		tla.orderOnTime(order);
        		break;
        	}
        }
        // Redraws the list with the new ordering, then refreshUI sets the arrow for the same order
        // code.
        tla.notifyDataSetChanged();
        refreshUI();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
    	// Key code 4 is the Android back key; the activity sets its result and finishes, and the
    	// event is still passed on to the superclass.
    	if(keyCode==4)
    	{
    		//Revenir à la liste de choix du sport si on l'avait affiché, à la Map sinon
    		showTrackListType();
    	}
        return super.onKeyDown(keyCode, event);

    }
    
    /**
     * Affiche la liste de type de traces si elle était affichée précédemment
     */
    public void showTrackListType() {
        // Result 147 when the global flag says not to return to the trail list, 600 when it does.
        if(!S.needsbacktotraillist) {
        	setResult(147);
        } else {
			setResult(600);
        }
        finish();
	}

	/**
	 * Quand apui sur une case de la liste
	 */

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		 // The picked position is stored so that, when the caller reopens this screen with the
		 // returned offset, the list scrolls back to this trail.
		 mListViewOffset = position; 
		Intent it = new Intent();
		it.putExtra("listViewOffset", mListViewOffset);
		it.putExtra("order", order);
		// The result code carries the trail id: trail 42 gives 100042, and the caller gets the
		// offset and current order as extras.
		setResult(100000 + tla.getTrack(position).getTrailID(), it);
		finish();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The home item exists only in SityTour mode, and the share item is added unless the
		// "sharing_allowed" setting is false.
		if(ApplicationSettingsManager.isSityTour())
		{
			menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		}			menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);		if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true)) menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text, so each branch must compare against the same
		// string resource used in onCreateOptionsMenu.
		if(item.getTitle().equals(getString(R.string.map)))
		{
			// Switches the current menu to the map and reports result 100 to the caller.
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();
		}else
		if(item.getTitle().equals(getString(R.string.home_menu)))
		{
			setResult(147);
			finish();
		}else
        if(item.getTitle().equals(getString(R.string.help)))
        {
        	ApplicationHelpGuide.showHelp(this);
		}else
		{
			// The share item and any unmatched item both fall through to the superclass result,
			// not to true.
			if(item.getTitle().equals(getString(R.string.advise_application)))
			{
				ApplicationAdviser.adviseApplication(this);
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		if(clickedId==R.id.speclist_mid_leftbtn){
    		// The left button returns the sport row offset by 300, for example row 2 gives 302.
    		setResult(row+300);
    		finish();
		}else
		if(clickedId==R.id.speclist_mid_rightbtn){
    		// The right button needs a connection; with the radius list already loaded it returns
    		// row+500 at once, otherwise it downloads the lists first and returns the same code
    		// only if that succeeds.
    		if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
    			if(TrailsManager.isRadiusListAvailable())
    			{
    				setResult(row+500);
            		finish();
    			}else{
    				refreshTrailsLists(row+500);
    			}
    		}
    		else {
        		MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);
    		}
		}else
		if(clickedId==R.id.speclist_mid_orderdifficulty){
			// Each sort column works the same way: a click while its toggle is 1 sets -1 and the
			// even code, any other state sets 1 and the odd code, always after allBase. A column
			// restored from the Intent still has toggle 0, so with order 2 restored the first
			// difficulty click gives order 1.
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
	   		 
        	if( isdiff!=-1 && isdiff!=0)
        	{
        		allBase();
            	isdiff=-1;
	        	diffImage.setVisibility(View.VISIBLE);
	        	diffImage.setImageResource(R.drawable.ic_sorting_down);
            	order=2;
            	setTrackListAdapter();

        	}else{
        		allBase();
            	isdiff=1;
        		diffImage.setVisibility(View.VISIBLE);
        		diffImage.setImageResource(R.drawable.ic_sorting_up);
        		order=1;
        		setTrackListAdapter();
        	}
		}else
		if(clickedId==R.id.speclist_mid_orderlong){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
	    	 
	        	// The length button sets order 3 then 4, and the arrow follows refreshUI's mapping
	        	// for those codes.
	        	if(islenght!=-1 && islenght!=0)
	        	{
	        		allBase();
	        		islenght=-1;
		        	lengthImage.setVisibility(View.VISIBLE);
		        	lengthImage.setImageResource(R.drawable.ic_sorting_down);
	        	order=4;
            	setTrackListAdapter();

	        	}else{
	        		allBase();
	        		islenght=1;
	        		lengthImage.setVisibility(View.VISIBLE);
	        		lengthImage.setImageResource(R.drawable.ic_sorting_up);
	        	order=3;
	        	setTrackListAdapter();

	        	}
				
		}else
		if(clickedId==R.id.speclist_mid_orderdisance){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
	    	 
	        	// The distance button sets order 5 then 6; code 5 is also the screen's default
	        	// order.
	        	if(isdist!=-1 && isdist!=0)
	        	{
	        		allBase();
	        		isdist=-1;
		        	distImage.setVisibility(View.VISIBLE);
		        	distImage.setImageResource(R.drawable.ic_sorting_down);
	        	order=6;
            	setTrackListAdapter();

	        	}else{
	        		allBase();
	        		isdist=1;
	        		distImage.setVisibility(View.VISIBLE);
	        		distImage.setImageResource(R.drawable.ic_sorting_up);
	        	order=5;
	        	setTrackListAdapter();

	        	}
		}else
		if(clickedId==R.id.speclist_mid_ordertime){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
	    	 
	        	if(istime!=-1 && istime!=0)
	        	{
	        		allBase();
	        		istime=-1;
		        	timeImage.setVisibility(View.VISIBLE);
		        	timeImage.setImageResource(R.drawable.ic_sorting_down);
	        	order=8;
        		setTrackListAdapter();

	        	}else{
	        		allBase();
	        		istime=1;
	        		timeImage.setVisibility(View.VISIBLE);
	        		timeImage.setImageResource(R.drawable.ic_sorting_up);
	        	order=7;
	        	setTrackListAdapter();

	        	}
		}else
		if(clickedId==R.id.speclist_mid_orderstar){
			AnalyticsTracker.instance().addEvent("TRAILS", "SORT_TRAILS");
	    	 
	    	// Unlike the other columns, the star column shows the down arrow for its first code 9
	    	// and the up arrow for 10.
	    	if(isstar!=-1 && isstar!=0)
        	{
	    		allBase();
	    		isstar=-1;
	    		starImage.setVisibility(View.VISIBLE);
	    		starImage.setImageResource(R.drawable.ic_sorting_up);
	    		order=10;
        		setTrackListAdapter();

        	}else{
        		allBase();
        		isstar=1;
        		starImage.setVisibility(View.VISIBLE);
        		starImage.setImageResource(R.drawable.ic_sorting_down);
        	order=9;
        	setTrackListAdapter();

        	}
		}else
		if(clickedId==R.id.speclist_mid_ordergold){
			// Toggles the global S.isGold, so the choice outlives this activity. allBase hides the
			// arrows here, but the rebuild runs refreshAdapterOrder and refreshUI with the
			// unchanged order, so the current sort and its arrow come back.
			AnalyticsTracker.instance().addEvent("TRAILS", "SITYTOUR_FILTER");
	    	 
			if(isgold!=-1 && isgold!=0)
			{
				allBase();
				S.isGold=false;
				isgold=-1;
				goldButton.setImageResource(R.drawable.ic_trails_sitytour_off);
        		setTrackListAdapter();

			}else{
				allBase();
				S.isGold=true;
				isgold=1;
		        goldButton.setImageResource(R.drawable.ic_trails_sitytour_on);
		        setTrackListAdapter();

			}
		}
		
	}
	
	/**
	 * Runs the download on a new thread so the UI thread is not blocked while "please wait" is
	 * shown. The lists are cleared before the download, and a result of 0 sets the result and
	 * finishes directly from that thread; any other value is sent to the handler as the message
	 * code.
	 */
	private void refreshTrailsLists(final int screen_to_show_if_success) {
		MessagesManager.showToastMessage(this, R.string.please_wait, false);
    	Thread i = new Thread(new Runnable(){
    		public void run(){

	    		TrailsManager.cleanLists();
	    		int downloadresult = TrailsManager.downloadLists();
	    		MessagesManager.hideLastToastMessage();
				if(downloadresult==0) {
					setResult(screen_to_show_if_success);
					finish();
				}else {
	
					handlerErrorObtainingTrailsList.sendEmptyMessage(downloadresult);
				}

    		}});
    	i.start();		
	}

	/**
	 * Created with the activity, so messages are handled on the thread that built it, which lets
	 * the error dialogs be shown from there rather than from the download thread.
	 */
	private Handler handlerErrorObtainingTrailsList = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// -3: the requested radius is too large
			if(msg.what==-3){
				MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsListTooLargeRadius);
			}else{
				MessagesManager.showSimpleMessage(mContext, R.string.MessageErrorObtainingTrailsList);
			}
		}};
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Hides every arrow and restores the plain icons through allImageBase without touching the
     * toggles, then shows the one arrow for the order code; odd codes show up and even codes down,
     * except 9 and 10, which are reversed. An order outside 1 to 10 leaves all arrows hidden.
     */
    private void refreshUI() {
        allImageBase();
    	switch(order) {
    		case 1: {
                diffImage.setVisibility(View.VISIBLE);
                diffImage.setImageResource(R.drawable.ic_sorting_up);
                break;
    		}
    		case 2: {
                diffImage.setVisibility(View.VISIBLE);
                diffImage.setImageResource(R.drawable.ic_sorting_down);
                break;
    		}
    		case 3: {
                lengthImage.setVisibility(View.VISIBLE);
                lengthImage.setImageResource(R.drawable.ic_sorting_up);
                break;
    		}
    		case 4: {
                lengthImage.setVisibility(View.VISIBLE);
                lengthImage.setImageResource(R.drawable.ic_sorting_down);
                break;
    		}
    		case 5: {
                distImage.setVisibility(View.VISIBLE);
                distImage.setImageResource(R.drawable.ic_sorting_up);
                break;
    		}
    		case 6: {
                distImage.setVisibility(View.VISIBLE);
                distImage.setImageResource(R.drawable.ic_sorting_down);
                break;
    		}
    		case 7: {
                timeImage.setVisibility(View.VISIBLE);
                timeImage.setImageResource(R.drawable.ic_sorting_up);
                break;
    		}
    		case 8: {
                timeImage.setVisibility(View.VISIBLE);
                timeImage.setImageResource(R.drawable.ic_sorting_down);
                break;
    		}
    		case 9: {
                starImage.setVisibility(View.VISIBLE);
                starImage.setImageResource(R.drawable.ic_sorting_down);
                break;
    		}
    		case 10: {
                starImage.setVisibility(View.VISIBLE);
                starImage.setImageResource(R.drawable.ic_sorting_up);
                break;
    		}
    	}
	}

    /**
     * Same visual reset as allBase but leaves the toggle fields alone, so refreshUI can redraw
     * arrows without changing what the next sort click does.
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

}
