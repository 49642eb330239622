/*
 * Shows the list of trail types and reports the user's choice back to the calling activity as a
 * result code, then finishes. onCreate builds the layout through showTrackTypeScreen and wires the
 * list, the three tab buttons, the refresh button and the banner button to this activity. It also
 * starts a timer whose ticks reach the UI thread through handler to rotate the banner image. Most
 * actions set a result and finish at once; when trail lists must be fetched, refreshTrailsLists
 * runs on a worker thread that finishes on success or passes the error code to
 * handlerErrorObtainingTrailsList. onDestroy stops the timer and drops queued rotation messages.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenvelin.adapters.TrackTypeListAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TrackTypeListScreen_right extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {
	TrackTypeListAdapter sba;
	/**
	 * Message code that the timer sends and handler reacts to by rotating the banner.
	 */
	private static final int CHANGE_PUB=1;
	private ImageButton btnPub=null;
	Button btnFenvelin;
	Button btnPhone;
	Button btnAccount;
    @Override
    protected void onStart() {
    	super.onStart();
    	AnalyticsTracker.instance().setScreenName(this);
    }

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACRAUtils.reportOnCreate(this);
        mContext=this;
        // The theme and the no-title feature are set before showTrackTypeScreen calls
        // setContentView, because requesting a window feature after content is set throws.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stopping any continuing download of thumbnails
        AuthorIconManager.getInstance().stopDownload();
        // Must run before the findViewById calls below, since those views exist only once the
        // layout is set.
        showTrackTypeScreen();
        
        ImageButton btnRefresh = (ImageButton)findViewById(R.id.tracktypelist_right_Refresh);
        btnRefresh.setOnClickListener(this);
        btnPhone = (Button)findViewById(R.id.tracktypelist_right_leftbtn);
        
        btnPhone.setOnClickListener(this);
        btnAccount = (Button)findViewById(R.id.tracktypelist_right_middlebtn);
        
        // In the tour build the middle button is hidden and gets no listener, so its onClick
        // branch cannot fire there.
        if(ApplicationSettingsManager.isSityTour()) btnAccount.setVisibility(View.GONE);
        else btnAccount.setOnClickListener(this);
        btnFenvelin = (Button)findViewById(R.id.tracktypelist_right_rightbtn);
        btnFenvelin.setOnClickListener(this);
        btnFenvelin.setText(getString(R.string.tabRandoFenvelin));
        
        
        btnPub = (ImageButton)findViewById(R.id.btnPub);
        btnPub.setOnClickListener(this);
        // Tour-specific builds show one fixed image named by the settings and start no timer, so
        // pubCount stays 0. Other builds start at S.pubImgID[0] and rotate from there.
        if(ApplicationSettingsManager.isSityTourSpecific()){
        	String ressource_name=ApplicationSettingsManager.getStringForSetting("advertising_image");
        	// getIdentifier returns 0 when no drawable has that name.
        	int res_id=getResources().getIdentifier(ressource_name, "drawable",getPackageName());   
        	btnPub.setImageResource(res_id);
        }else{
        	btnPub.setImageResource(S.pubImgID[pubCount]);
        	launchTimerPub();
        }
    }
   
    private void launchTimerPub() {
    	// The null check keeps a second call from starting a second timer; onDestroy resets the
    	// field to null.
    	if(timerPub==null){
	    	timerPub = new Timer("timerpub");
	        // First tick after 5 seconds, then one every 5 seconds. The timer thread only posts a
	        // message; the image change itself runs in handler on the thread that created it.
	        timerPub.scheduleAtFixedRate(new TimerTask() {
	                public void run() {
	                        handler.sendEmptyMessage(CHANGE_PUB);
	                }
	        }, 5000,5000);
    	}
    }
    private void showTrackTypeScreen(){
		// Creating layout
		setContentView(R.layout.tracktypelist_right);
		// Showing the list itself
		ListView lv=(ListView)findViewById(R.id.tracktypelist_right_List);
		sba=new TrackTypeListAdapter(this,800);
		lv.setAdapter(sba);
		
		lv.setOnItemClickListener(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Either way the call falls through to super.onKeyDown, which handles back. In the
	    	// first case the result is 147, the same code the home menu item returns.
	    	if(S.lastscreenismenu){
	    		setResult(147);
	    	}else showMapScreen();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void showMapScreen(){
    	setResult(100);
    	finish();
    }
    
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The result is the row position plus 500, so tapping the third row (position 2) returns
		// 502.
		S.needsbacktotraillist=true;
		setResult(arg2+500);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(ApplicationSettingsManager.isSityTour())	menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		boolean sharing_allowed = ApplicationSettingsManager.getBooleanForSetting("sharing_allowed",true);
		if(sharing_allowed)	menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Map, home and help count as handled and return true; sharing and any other item fall
		// through to the superclass.
		boolean ran_already=true;
		if(item.getTitle().equals(getString(R.string.map))){
			S.setCurrentMenu("Carte",false);
			setResult(100);
            finish();
		}else if(item.getTitle().equals(getString(R.string.home_menu))){
			setResult(147);
			finish();
		}else if(item.getTitle().equals(getString(R.string.help))){
			ApplicationHelpGuide.showHelp(this);
		}else{
			if(item.getTitle().equals(getString(R.string.advise_application))){
				ApplicationAdviser.adviseApplication(this);
			}
			ran_already=false;
		}
		return ran_already?true:super.onOptionsItemSelected(item);
	}
	
	
	 /**
	  * Index into S.pubImgID of the banner on screen; onClick reads S.pubIntentURL at the same
	  * index.
	  */
	 private int pubCount = 0;
     Timer timerPub = null;
     private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_PUB:
				try{
					pubCount++;
					// Wraps to 0 after the last image, so with three images the sequence is 0, 1,
					// 2, 0.
					if (pubCount>=S.pubImgID.length) pubCount=0;
					btnPub.setImageResource(S.pubImgID[pubCount]);
				}catch(Exception e1){ }
				break;
			}
		}
     };

     
 	/**
 	 * Receives the nonzero result of TrailsManager.downloadLists as msg.what from the worker
 	 * thread and shows the message on this handler's thread.
 	 */
 	private Handler handlerErrorObtainingTrailsList = new Handler() {
		public void handleMessage(Message msg) {
			// -3: the search radius is too large
			if(msg.what==-3){
				MessagesManager.showSimpleMessage(mContext,R.string.MessageErrorObtainingTrailsListTooLargeRadius);
			}else{
				MessagesManager.showSimpleMessage(mContext,R.string.MessageErrorObtainingTrailsList);
			}
		};
	};
	/**
	 * Set in onCreate; the error handler uses it to show messages.
	 */
	private Context mContext;

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.tracktypelist_right_leftbtn){
			// Outside the tour build, the phone and account tabs clear S.isGold before leaving.
			if(!ApplicationSettingsManager.isSityTour())
				S.isGold=false;
			setResult(200);
        	finish();
        }
		else if(v.getId()==R.id.tracktypelist_right_middlebtn){
			if(!ApplicationSettingsManager.isSityTour())
				S.isGold=false;
			if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
				// If the user list is already loaded, the screen returns 600 without downloading.
				// Otherwise the lists are cleared and fetched again, and 600 is returned only on
				// success.
				if(TrailsManager.isUserListAvailable()){
					setResult(600);
		        	finish();
				}else refreshTrailsLists(600,true);
			}else MessagesManager.showSimpleMessage(this,R.string.no_Wifi_Tab_Trail);
		}
		else if(v.getId()==R.id.tracktypelist_right_Refresh){
			// Refresh keeps the current lists while downloading and returns 400 on success.
			if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()) refreshTrailsLists(400,false);
			else MessagesManager.showSimpleMessage(this, R.string.no_Wifi_Tab_Trail);
        }
		else if(v.getId()==R.id.btnPub){
			String tag;
			if(ApplicationSettingsManager.isSityTourSpecific()) tag=ApplicationSettingsManager.getStringForSetting("advertising_url");
			else tag=getString(S.pubIntentURL[pubCount]);
			// The tag's prefix picks the handler: a market link, a web page, or an address
			// containing @ for email. A tag matching none of these does nothing.
			if(tag.startsWith("market"))AndroidUtils.InvokeMarket(this,tag);
			else if(tag.startsWith("http"))AndroidUtils.InvokeBrowser(this, tag);
			else if(tag.lastIndexOf("@")>-1)AndroidUtils.InvokeEmail(this, tag);
		}
	}


	/**
	 * Shows a wait toast, then downloads on a new thread so the UI thread is not blocked. When
	 * clean_lists is set, the stored lists are emptied first. A download result of 0 sets the
	 * given code and finishes; any other value goes to handlerErrorObtainingTrailsList.
	 */
	private void refreshTrailsLists(final int screen_to_show_if_success,final boolean clean_lists) {
		MessagesManager.showToastMessage(this, R.string.please_wait,false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(clean_lists) TrailsManager.cleanLists();
				int downloadresult=TrailsManager.downloadLists();
				MessagesManager.hideLastToastMessage();
				if(downloadresult==0){
					setResult(screen_to_show_if_success);
		        	finish();
				}else{
					handlerErrorObtainingTrailsList.sendEmptyMessage(downloadresult);
				}
			}
		}).start(); 
	}
	
	@Override
	protected void onDestroy(){
		// Cancelling the timer and removing queued CHANGE_PUB messages stops banner updates once
		// the views are gone.
		MessagesManager.hideLastToastMessage();
		if(timerPub!=null){
			timerPub.cancel();
			timerPub=null;
		}
		handler.removeMessages(CHANGE_PUB);
		super.onDestroy();
	}
}
