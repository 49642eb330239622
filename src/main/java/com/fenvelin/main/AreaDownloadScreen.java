/*
 * Downloads the map tiles of one area for offline use and shows progress on screen. onCreate reads
 * the area choice from shared preferences, builds a bounding box and counts its tiles over a zoom
 * range. If that count is allowed, it may first fetch elevation (HGT) files, then starts a thread
 * that walks the same tiles and spawns one worker thread per tile, at most ten at a time through a
 * wait/notify permit count. Workers update synchronized counters and post REFRESH messages to a
 * main-thread Handler, which redraws the figures and checks connection and storage. Once every
 * worker has returned, the Handler ends the run with a retry, offline-mode or error dialog. The
 * tile enumeration is written twice and both copies must match, because the end is detected when
 * the processed count reaches the precomputed total.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AreaDownloadStatsManager;
import com.fenvelin.libs.managers.ConnectionErrorManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.MapsSubscriptionsManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.fenvelin.libs.maps.compatibility.MaptilesProvider;
import com.fenvelin.libs.maps.compatibility.OSM;
import com.fenvelin.libs.maps.compatibility.Tile;
import com.fenvelin.libs.maps.libs.CartoUtils;
import com.quatador.libs.util.FileUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AreaDownloadScreen extends Activity {
	

	
	/**
	 * Handler message codes; MAP (3) and any other unmatched code fall to the default branch,
	 * which leaves for the map screen.
	 */
	private final int LAUNCH_DOWNLOAD=0;
	private final int REFRESH=1;
	private final int MAP=3;

	
	/**
	 * Values of downloadStatus other than DOWNLOAD_CONTINUE; any of them stops the tile loops from
	 * starting new workers, and the handler picks its end-of-run path from whichever one is set.
	 */
	private final int DOWNLOAD_STOPPED_USER=-1;
	private final int DOWNLOAD_STOPPED_NOWIFI=-2;
	private final int DOWNLOAD_STOPPED_NOCONNECTION=-3;
	private final int DOWNLOAD_STOPPED_NOT_ENOUGH_SPACE=-4;
	private final int DOWNLOAD_STOPPED_SERVER_UNAVAILABLE=-5;
	
	private final int DOWNLOAD_CONTINUE=0;


	/**
	 * Set only by onStop; when the stopped run is wrapped up, true makes the handler close the
	 * databases and kill the process instead of returning to the map.
	 */
	private boolean stopped=false;
	
	
	/**
	 * Tiles processed so far, whether downloaded, already present or failed; it is compared with
	 * totalTiles to detect the end, so every worker must add exactly one to it.
	 */
	private int curTiles;
	private int totalTiles;
	
	/**
	 * Tiles whose save failed, kept for the retry offered at the end; accessed under the activity
	 * monitor through addfailedTile and getfailedTilesCount.
	 */
	private ArrayList<Tile> failedTiles=new ArrayList<Tile>();
	
	/**
	 * Passed as the first argument of Tile.save; read from the download_existing preference.
	 */
	private boolean redownload=false;

	
	/**
	 * Centre pixel and zoom of the map view, used only when size is positive to place a radius
	 * around them.
	 */
	private int x0;
	private int y0;
	private int z0;
	private int radius;
	/**
	 * Area selector read from ad_size: positive is a radius in km around x0/y0, 0 the last
	 * searched place, -1 the opened trail, and pairs of lower values (-2/-3, -4/-5 and so on) a
	 * country area with its own maximum zoom.
	 */
	private int size;
	private int layer;

	
	
	/**
	 * Counts REFRESH messages since the last redraw; the figures are redrawn when it has reached
	 * 5, so on about every sixth message.
	 */
	private int refreshcount=0;
	/**
	 * Free worker permits; the handler treats a value of 10 as no tile in flight, so this start
	 * value and that check must change together.
	 */
	private int navailablethreads=10;

	/**
	 * Latches the end of a run so the handler's end-of-run branch fires once, although several
	 * REFRESH messages can meet the finish condition; redownload clears it.
	 */
	private boolean downloadfinished=false;
	
	/**
	 * Second argument of Tile.save; true for country areas and for a trail whose box is under 100
	 * km2.
	 */
	private boolean ispermanentdownload;
	private int downloadStatus;
	
	
	
	private ProgressDialog dialog;
	
	
	private TextView radiusField;
	private TextView totalField;
	private TextView tilesField;
	private TextView failField;
	private TextView existingField;
	private TextView percentageField;
	private TextView timerLabel;
	private TextView availablesizeField;
	private TextView availablesizeLabel;

	private ProgressBar progress;


	
	/**
	 * Tiles found already stored; incexistingTiles also counts them in curTiles.
	 */
	private int existingTiles=0;

	/**
	 * Start of the current run; redownload resets it so the shown duration covers only the retry.
	 */
	private Calendar downloadStartDate;
	
	private SharedPreferences settings;
	
	

	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}
	
	
	/**
	 * All counter accessors lock the activity, the same monitor that takeThread and freeThread
	 * wait on, so worker threads and the main-thread handler see consistent values.
	 */
	private synchronized int getcurTiles()
	{
		return curTiles;
	}
	
	private synchronized void inccurTiles()
	{
		curTiles++;
	}
	
	/**
	 * Used by redownload to take the failed tiles back out of the processed count before they are
	 * retried, so each is counted once more when its worker ends.
	 */
	private synchronized void deccurTiles(int value)
	{
		curTiles-=value;
	}
	
	
	/**
	 * Raises both counters, so an existing tile still moves progress toward totalTiles.
	 */
	private synchronized void incexistingTiles()
	{
		existingTiles++;
		curTiles++;
	}
	
	private synchronized int getexistingTiles()
	{
		return existingTiles;
	}

	private synchronized int getfailedTilesCount()
	{
		return failedTiles.size();
	}
	
	/**
	 * A failed tile also counts as processed; without that, the finish test curTiles==totalTiles
	 * could not hold after any failure.
	 */
	private synchronized void addfailedTile(Tile t)
	{
		failedTiles.add(t);
		curTiles++;
	}
	
	/**
	 * Blocks the tile-starting thread until freeThread signals a returned permit, then takes one;
	 * with 10 permits at most ten tile workers run at once. It can wait, so it must not be called
	 * on the main thread.
	 */
	private synchronized void takeThread()
	{
		if (navailablethreads<=0) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		navailablethreads--;
	}
	
	/**
	 * Returns a permit and wakes one thread blocked in takeThread.
	 */
	private synchronized void freeThread()
	{
		navailablethreads++;
		notify();
	}
	
	private synchronized int getAvailableThreadsCount()
	{
		return navailablethreads;
	}
	
	
	
	/**
	 * Called when the activity is first created. 
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		ACRAUtils.reportOnCreate(this);		
        
        // Theme and the no-title request come before setContentView, which requestWindowFeature
        // requires.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.areadownload);

        initControls();
        
        FrameLayout adLayout= (FrameLayout)findViewById(R.id.ad_layout);
        ApplicationSettingsManager.getStringForSetting("ad_id_banner_download");
        adLayout.setVisibility(View.GONE);
        
        // Keeps the screen on while this activity shows, since a display going off could lead to
        // onStop, which stops the download.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// Must be assigned before loadParams, which reads every parameter from it.
    	settings=getSharedPreferences("PrefFile",0);
    	
    	
    	// Set before the STARTED stats entry, which reads the elapsed time from it.
    	downloadStartDate=Calendar.getInstance();
    	boolean downloadcanbegin=loadParams();
    	
    	if (downloadcanbegin) {

    		AnalyticsTracker.instance().addEvent("MAPS_DOWNLOAD","DOWNLOAD_STARTED",totalTiles);
			addDownloadToStats("STARTED");
    		
        	// Clears the one-shot request parameters so a later launch does not reuse them.
        	flushParams();
        	
        	
        	// Country areas (size below -1) skip the elevation files and start the tiles at once;
        	// every other area first fetches HGT files on a Timer thread behind a non-cancelable
        	// progress dialog.
        	if (size<-1) {
        		launchThread();

        	} else {

        		dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.downloading_mnt_files));
                dialog.show();

                Timer timer = new Timer();
                
                // The task cancels its own timer on its first run, so the one-second period never
                // repeats; the HGT download runs off the main thread, and the tile thread starts
                // only after it.
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        if (timer!=null) timer.cancel();
                        downloadDtmFiles();
                        dialog.dismiss();
                        
                		launchThread();
                    }
                }, 0, 1000);

        	}
    	}
    }
    


	private void initControls()
	{
        radiusField=(TextView)findViewById(R.id.ad_radius);
        totalField=(TextView)findViewById(R.id.ad_total_field);
        tilesField=(TextView)findViewById(R.id.ad_total_dl_field);
        failField=(TextView)findViewById(R.id.ad_fail_dl_field);
        existingField=(TextView)findViewById(R.id.ad_existing_field);
        percentageField=(TextView)findViewById(R.id.ad_percentage);
        timerLabel=(TextView)findViewById(R.id.timer_dl);
        availablesizeField=(TextView)findViewById(R.id.availablesize_dl);
        availablesizeLabel=(TextView)findViewById(R.id.availablesize_label);


        progress=(ProgressBar)findViewById(R.id.areadownload_progress);
	}
	
	/**
	 * Reads the request, labels the area, builds its box, counts the tiles and decides whether the
	 * run may start. It returns false and finishes with result 100 when there is no box. It also
	 * returns false, showing a dialog that leads to the map screen, when there are too many tiles.
	 */
	private boolean loadParams()
	{
		downloadStatus=DOWNLOAD_CONTINUE;
		
		downloadfinished=false;
		ispermanentdownload=false;
		
        x0=settings.getInt("x0", 0);
        y0=settings.getInt("y0", 0);
        z0=(int)settings.getFloat("z0", 0);
        
        size=settings.getInt("ad_size", 0);
        
        // On a first call radius is still 0, so the else branch runs: size 5 gives 5000 metres,
        // used below as the half-width of the box.
        if (radius<0) {
        	radius=size;
        } else {
        	radius=size*1000; // en metres
        }
        
        
        // Label by size: below -9 all_austria, -8/-9 all_spain, -6/-7 all_nederland, -4/-5
        // all_belgium, -2/-3 all_france, -1 opened_trail.
        if (size<0) {
        	if (size<-9) radiusField.setText(getString(R.string.all_austria));
        	else if (size<-7) radiusField.setText(getString(R.string.all_spain));
        	else if (size<-5) radiusField.setText(getString(R.string.all_nederland));
        	else if (size<-3) radiusField.setText(getString(R.string.all_belgium));
        	else if (size<-1) radiusField.setText(getString(R.string.all_france));
        	else radiusField.setText(getString(R.string.opened_trail));
        } else if (size==0) {
        	radiusField.setText(getString(R.string.last_searched_place));
        } else {
        	radiusField.setText(size+" Km");
        }
        
        
        double xmax;
        double xmin;
        double ymax;
        double ymin;
        
        totalTiles=0;
        
        // The box comes from global state (last search or opened trail) or from the download_bbox
        // setting; null means there is nothing to download.
        if (size<=0) {
        	
        	BBOX downloadbbox=null;
        	
        	if (size==0)
        		downloadbbox=S.lastsearchbbox;
        	else if (size<-1) downloadbbox=this.getCountryDownloadBBOX();
        	else downloadbbox=S.currenttrailbbox;
        	
        	if (downloadbbox==null) {
        		Toast.makeText(this, getString(R.string.download_map_fail), Toast.LENGTH_LONG).show();
        		setResult(100);
        		finish();
        		return false;
        	}
        	
        	xmax=downloadbbox.xmax;
        	xmin=downloadbbox.xmin;
        	ymax=downloadbbox.ymax;
        	ymin=downloadbbox.ymin;

        	// Country areas are always permanent, a trail only when its box is under 100 km2, and
        	// a last-search box never.
        	if  (size<-1) {
        		ispermanentdownload=true;
        	} else if (size<0) {
        		if (downloadbbox.getAreaKm2()<100) {
        			ispermanentdownload=true;
        		}
        	}
        } else {
        	
        	// Centre taken from the view pixel; llcenter holds latitude first, then longitude.
        	double[] llcenter=CartoUtils.PixelToLatLng(new int[]{x0,y0}, z0);
        	            		
    		double ycenter=llcenter[0];  		
    		double xcenter=llcenter[1];
        	
        	
            double[] location1=new double[] { ycenter, xcenter-0.5 };
    		double[] location2=new double[] { ycenter, 0.5+xcenter };
    	
    		// Metres in one degree of longitude at the centre latitude, measured across a
    		// one-degree span; radius divided by it gives the half-width in degrees. Near 45
    		// degrees latitude a degree of longitude is about 79 km, so 5000 m is about 0.063
    		// degrees either side.
    		double mpdlon=GeoUtils.distanceBetween(location1[0], location1[1], location2[0], location2[1]);
    	
    		xmin=xcenter-((double)radius)/mpdlon;
    		xmax=xcenter+((double)radius)/mpdlon;
    	
    	
    		double[] location3=new double[] { ycenter-0.5, xcenter };
    		double[] location4=new double[] { 0.5+ycenter, xcenter };
    	
    		// Same for latitude, where a degree is about 111 km, so 5000 m is about 0.045 degrees
    		// either side.
    		double mpdlat=GeoUtils.distanceBetween(location3[0], location3[1], location4[0], location4[1]);
    	
    		ymin=ycenter-((double)radius)/mpdlat;
    		ymax=ycenter+((double)radius)/mpdlat;
        	
        }
        
        
        int minimumzoom=MaptilesProvider.getMinimumZoom();
        
        int maximumzoom=0;
        
        // Must match the chain in runnableOSMDownload; if the two differ, the number of tiles
        // started differs from totalTiles and the finish test misfires.
        if (size>0 && ApplicationSettingsManager.isSityTour()) maximumzoom=ApplicationSettingsManager.getIntForSetting("max_download_zoom_level");
        else if (size==-2) maximumzoom=10;
        else if (size==-3) maximumzoom=12;
        else if (size==-4) maximumzoom=13;
        else if (size==-5) maximumzoom=14;
        else if (size==-6) maximumzoom=12;
        else if (size==-7) maximumzoom=14;
        else if (size==-8) maximumzoom=10;
        else if (size==-9) maximumzoom=12;
        else if (size==-10) maximumzoom=12;
        else if (size==-11) maximumzoom=14;
        else maximumzoom=ZoomLevelsManager.getMaxDownloadZoomLevel();
        
        
        
        // Counts tiles exactly as the download walks them. Tile y grows southward, so the top row
        // comes from ymax and the bottom row from ymin; columns 100..102 and rows 200..201 add 6
        // tiles at that zoom.
        for(int i=minimumzoom; i<=maximumzoom; i++) {
			
			int BottomRightXTileIndex = OSM.getTileXForLongitude(xmax, i);
			int TopLeftXTileIndex = OSM.getTileXForLongitude(xmin, i);
			int BottomRightYTileIndex = OSM.getTileYForLatitude(ymin, i);
			int TopLeftYTileIndex = OSM.getTileYForLatitude(ymax, i);
			
			for (int j=TopLeftXTileIndex;j<=BottomRightXTileIndex; j++) {
				for (int k=TopLeftYTileIndex;k<=BottomRightYTileIndex; k++) {
					
					totalTiles++;
				}
			}
        }
        
        totalField.setText(""+totalTiles);


    	layer=FenvelinMapType.getCurrentMapTypeID(); 
    	
    	
    	
    	// Read here and removed by flushParams, so it applies to this request only.
    	redownload=settings.getBoolean("download_existing", false);
        
        
        boolean canDownload=true;
        
        
       // The run is refused above 500000 tiles, or above the cache capacity when the cache is
       // limited; the dialog's OK posts MAP, which returns to the map screen.
       if (totalTiles>500000 || (ApplicationSettingsManager.getBooleanForSetting("has_cache_limit") && totalTiles>FilesDBManager.getMaximumMaptiles())) {
    	   
    	   canDownload=false;
    	   
    			    			   
    	   AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
    	   
    	   
    	   dialogbuilder.setMessage(R.string.too_many_tiles_to_download);
    	   
           dialogbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	   
               public void onClick(DialogInterface dialog, int which) {               	
                  	handler.sendEmptyMessage(MAP);
               }
           });
    	   
           dialogbuilder.show();
       }
        
        return canDownload;
	}	
	
	
	
	/**
	 * Removes the keys that describe one request; commit writes the change synchronously.
	 */
	private void flushParams()
	{
    	SharedPreferences.Editor editor=settings.edit();
    	

    	
    	editor.remove("ad_size");
    	editor.remove("ad_totalTiles");
    	editor.remove("download_existing");

    	
    	editor.commit();
	}
	
	
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; workers post
	 * REFRESH to it instead of touching views themselves.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{

			switch(msg.what) 
			{

				// Clears the request keys and starts the tile walk, as the direct start in
				// onCreate does.
				case LAUNCH_DOWNLOAD: {
					flushParams();
					launchThread();
					break;
				}
				case REFRESH: {
					
					int curTiles=getcurTiles();
					// Each refresh re-reads connection and storage and may overwrite
					// downloadStatus with a stop reason; this branch never sets it back to
					// DOWNLOAD_CONTINUE.
					int connectionstatus=ConnectionErrorManager.getConnectionStatus();
					double availablesize=StorageManager.getFreeStorageSpace(true);
					

					
					
					// 1101: connection ok, 1103: server unavailable
					if (connectionstatus==1101) {
						
						// The 10 is the same figure warnDownloadInterrupted quotes in megabytes as
						// the needed free space.
						if (availablesize<10) {			        			
		        			downloadStatus=DOWNLOAD_STOPPED_NOT_ENOUGH_SPACE;
		    			}
						
						
					} else if (connectionstatus==1103) {
		        		
						downloadStatus=DOWNLOAD_STOPPED_SERVER_UNAVAILABLE;
						
					} else {
						// Without a connection, the stop is reported as no wifi when not all
						// connection types are allowed.
						if (ConnectionErrorManager.allconnectionsallowed) {
		        			downloadStatus=DOWNLOAD_STOPPED_NOCONNECTION;
						} else {
		        			downloadStatus=DOWNLOAD_STOPPED_NOWIFI;
						}
					}

					
					
					boolean processdownloadfinished=false;
					
					// A run is over when every tile is processed or a stop reason is set, but only
					// once all 10 permits are back, so no worker still changes the counters;
					// forcing refreshcount to 5 makes the final figures show now.
					if ((curTiles==totalTiles || downloadStatus!=DOWNLOAD_CONTINUE) && (getAvailableThreadsCount()==10)) {		
						refreshcount=5;					
						processdownloadfinished=true;						
					}
					
					
					
					if (refreshcount==5) {
						int existingTiles=getexistingTiles();
						
						
						String availablesizestring="";
						
						// Above 1024 the size is shown in gigabytes with one decimal in the device
						// locale, so 2560 becomes 2.5; otherwise it is shown as whole megabytes.
						if (availablesize>1024) {
							NumberFormat format=DecimalFormat.getInstance();
							format.setMaximumFractionDigits(1);
							
							double gbAvailable=(availablesize/1024);
							String gbAvailableString=format.format(gbAvailable);
							
							
							availablesizestring=gbAvailableString+" "+getString(R.string.word_gigabyte);
						} else {
							availablesizestring=((int)availablesize)+" "+getString(R.string.word_megabyte);
						}
						
						availablesizeField.setText(availablesizestring);
						
						timerLabel.setText(getDownloadDuration());
						


						// Percentages are truncated, but a value strictly between 0 and 1 shows as
						// 1 so early progress is visible: 3 of 1000 tiles gives 0.3, shown as 1%,
						// while 0 stays 0%.
						float percentage=((float)curTiles)/(float)totalTiles*100;
						int ipercentage;
						if (percentage>0 && percentage<1) ipercentage=1;
						else ipercentage=(int)percentage;
						
						int failed=getfailedTilesCount();
						float failedPercentage=(((float)failed)/(float)totalTiles*100);
						int ifpercentage;
						if (failedPercentage>0 && failedPercentage<1) ifpercentage=1;
						else ifpercentage=(int)failedPercentage;
						
						// Downloaded tiles are the processed count minus existing and failed ones:
						// 120 processed with 30 existing and 5 failed gives 85.
						int succeed=(curTiles-existingTiles-failed);
						float succeedPercentage=(((float)succeed)/(float)totalTiles*100);
						int ispercentage;
						if (succeedPercentage>0 && succeedPercentage<1) ispercentage=1;
						else ispercentage=(int)succeedPercentage;
						
						float existingPercentage=(((float)existingTiles)/(float)totalTiles*100);
						int iepercentage;
						if (existingPercentage>0 && existingPercentage<1) iepercentage=1;
						else iepercentage=(int)existingPercentage;
						
						percentageField.setText(""+ipercentage+"%");
						progress.setProgress(ipercentage);
						tilesField.setText(""+	(curTiles-existingTiles-failed)+	" ("+ispercentage+"%)");
						failField.setText(""+failed+" ("+ifpercentage+"%)");
						existingField.setText(""+existingTiles+" ("+iepercentage+"%)");
						
						refreshcount=0;
					} else {
						refreshcount++;
					}
					
					
					if (processdownloadfinished) {				
						boolean triggerenddownload=false;
						
						// Locks the handler object; the flag makes the end actions below run once
						// per run.
						synchronized (this) {
							if (!downloadfinished) {
								triggerenddownload=true;
								downloadfinished=true;
							}				
						}
						
						if (triggerenddownload) {
							
							AnalyticsTracker.instance().addEvent("MAPS_DOWNLOAD","DOWNLOAD_FINISHED",(getcurTiles()-getfailedTilesCount()-getexistingTiles()));
							
							if (downloadStatus==DOWNLOAD_STOPPED_USER) {
								
								addDownloadToStats("CANCELLED");

								// stopped means onStop ran and the screen is gone, so the
								// databases are closed and the process ends instead of showing the
								// map.
								if (stopped) {
									S.closeDatabases();
									Dispatcher.killAppProcess(AreaDownloadScreen.this);
								}
								else showMapScreen();
				
							} else if (downloadStatus==DOWNLOAD_CONTINUE) {				
							
								// A run that ended without a stop reason goes on to the retry or
								// offline question.
								checkForRedownload();
			
							} else {
								// Any other status is a connection, server or storage stop,
								// recorded as FAILED and explained in a dialog.
								addDownloadToStats("FAILED");
								warnDownloadInterrupted();
							}	
						}
					}

					break;
				}
				default:
				{

					showMapScreen();
				}	
			
			}
		}
	};
	
	
    
    
	/**
	 * Refreshes tile statistics, selects the map menu and finishes with result 100, the same code
	 * loadParams uses when it gives up.
	 */
	private void showMapScreen()
	{    	
        MapsSubscriptionsManager.updateTilesCountStats();
    	S.setCurrentMenu("Carte", false);
    	setResult(100);
    	finish();

	}

    
    
    
    private Thread thread;



	/**
	 * Starts the tile walk on its own thread, because runnableOSMDownload blocks in takeThread.
	 */
	private void launchThread()
	{		
		thread=new Thread(runnableOSMDownload);
		thread.start();
	}
	
	
	private int getDownloadDurationSeconds()
	{
		Calendar currentDate=Calendar.getInstance();
		
		int seconds=(int)((currentDate.getTimeInMillis()-downloadStartDate.getTimeInMillis())/1000);
		
		return seconds;
		
	}
	
	
	private String getDownloadDuration()
	{
		int seconds=getDownloadDurationSeconds();
		
    	
    	// Splits the seconds into zero-padded hours, minutes and seconds: 3725 gives 01:02:05;
    	// hours past 99 print with more digits.
    	int minutes=seconds/60;
    
    	seconds=seconds%60;

    	int hours=minutes/60;
    	minutes=minutes%60;
    	
    	
    	return ""
    	+(hours<10?"0"+hours:hours)
    	+":"
    	+(minutes<10?"0"+minutes:minutes)
    	+":"
    	+(seconds<10?"0"+seconds:seconds);
	}


	/**
	 * Records one entry with the box, radius, elapsed seconds, status label and tile figures,
	 * where downloaded is processed minus failed minus existing. The last argument is true when
	 * not all connection types are allowed. getBBOXToDownload needs a non-null box, which
	 * loadParams checks before any stats call.
	 */
	private void addDownloadToStats(String status)
	{
		AreaDownloadStatsManager.addDownload(this.getBBOXToDownload(), radius, getDownloadDurationSeconds(), status,
				totalTiles, getcurTiles()-getfailedTilesCount()-getexistingTiles(), getfailedTilesCount(),getexistingTiles(), 
				!ConnectionErrorManager.allconnectionsallowed);
	}
	
	
	/**
	 * Builds the text for the stop reason; from the finish branch the remaining status, server
	 * unavailable, gets the server-not-ready text. OK posts MAP to leave for the map.
	 */
	private void warnDownloadInterrupted()
	{
		double availablesize=StorageManager.getFreeStorageSpace(true);			        
		
		String message="";

		if (downloadStatus==DOWNLOAD_STOPPED_NOT_ENOUGH_SPACE) {    	       				
	        		message=getString(R.string.NotEnoughSpace)+"\n";
	        		message+=getString(R.string.FreeSpace)+" "+(int)availablesize+" "+getString(R.string.word_megabyte)+"\n";
	        		message+=getString(R.string.needfreespace)+" 10 "+getString(R.string.word_megabyte);
		} else if (downloadStatus==DOWNLOAD_STOPPED_NOWIFI) {       				
					message=getString(R.string.alert_download_interrupted_no_wifi);
		} else if (downloadStatus==DOWNLOAD_STOPPED_NOCONNECTION) {
					message=getString(R.string.alert_download_interrupted_no_connection);
        } else {
					message=getString(R.string.alert_download_interrupted_geoportail_server_not_ready);      
        }

		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(message)
        .setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	handler.sendEmptyMessage(MAP);
            }
        })
        .show();
	}
	
	
	/**
	 * Reached at the end of a run without a stop reason; failed tiles lead to the retry dialog,
	 * otherwise straight to the offline question.
	 */
	private void checkForRedownload()
	{
		if (getfailedTilesCount()>0) {
			
			addDownloadToStats("SUCCEEDED_NEEDS_REDOWNLOAD");
			confirmRetry();
			
		} else {
			addDownloadToStats("SUCCEEDED");
			confirmOnline();
		}		
	}
	
	
	
	/**
	 * Retries the previous run's failed tiles on the thread started by confirmRetry, since
	 * takeThread can block. The list is swapped for a new one first, so tiles that fail again
	 * gather there for another retry. Their count leaves curTiles so the finish test can hold
	 * again, and the workers' REFRESH messages bring the end.
	 */
	private void redownload()
	{
		addDownloadToStats("STARTED_REDOWNLOAD");
		
		downloadfinished=false;
		downloadStatus=DOWNLOAD_CONTINUE;
		
		ArrayList<Tile> tmp=failedTiles;
		failedTiles=new ArrayList<Tile>();
		
		int failed=tmp.size();
		Tile t;
		
		deccurTiles(failed);
		
		downloadStartDate=Calendar.getInstance();

		// A stop during the retry ends the loop early.
		for (int i=0; downloadStatus==DOWNLOAD_CONTINUE && i<failed; i++) {				
			t=tmp.get(i);
			takeThread();
			RunnableTileDownload runnableTileDownload=new RunnableTileDownload(t);
            Thread threadTileDownload=new Thread(runnableTileDownload);
			threadTileDownload.setName("Download_tile-"+i);
            threadTileDownload.start();
		}
	}
	
	
	
	
	/**
	 * Rebuilds the same box as loadParams from the current fields, for the stats, the HGT files
	 * and the tile walk; here the centre comes from OSM.PixelToLatLng.
	 */
	private BBOX getBBOXToDownload()
	{
    	double xmax;
        double xmin;
        double ymax;
        double ymin;

        
        
    	if (size<=0) {
        	
    		BBOX downloadbbox=null;
    		
        	if (size==0)
        		downloadbbox=S.lastsearchbbox;
        	else if (size<-1) 
        		downloadbbox=this.getCountryDownloadBBOX();
        	else downloadbbox=S.currenttrailbbox;
        	
        	xmax=downloadbbox.xmax;
        	xmin=downloadbbox.xmin;
        	ymax=downloadbbox.ymax;
        	ymin=downloadbbox.ymin;
        	
    	} else {
        	
        	double[] llcenter=OSM.PixelToLatLng(new int[]{x0,y0}, z0);
        	            		
    		double ycenter=llcenter[0];  		
    		double xcenter=llcenter[1];
        	
        	
            double[] location1=new double[] { ycenter, xcenter-0.5 };
    		double[] location2=new double[] { ycenter, 0.5+xcenter };
    	
    		double mpdlon=GeoUtils.distanceBetween(location1[0], location1[1], location2[0], location2[1]);
    	
    		xmin=xcenter-((double)radius)/mpdlon;
    		xmax=xcenter+((double)radius)/mpdlon;
    	
    	
    		double[] location3=new double[] { ycenter-0.5, xcenter };
    		double[] location4=new double[] { 0.5+ycenter, xcenter };
    	
    		double mpdlat=GeoUtils.distanceBetween(location3[0], location3[1], location4[0], location4[1]);
    	
    		ymin=ycenter-((double)radius)/mpdlat;
    		ymax=ycenter+((double)radius)/mpdlat;    
        }
    	
    	return new BBOX(xmin,xmax,ymin,ymax);
	}

	
	
	
	
	/**
	 * Runs on the Timer thread before the tile walk. For each HGT file over the box that DtmUtils
	 * does not report, it removes any stale zip, downloads the zip, deletes the old HGT file,
	 * unpacks the zip into the same directory and then removes it. The DTM cache is cleared once
	 * all files are handled.
	 */
	private void downloadDtmFiles()
	{
		
		BBOX bbox_to_download=getBBOXToDownload();
		
        double xmax=bbox_to_download.xmax;
        double xmin=bbox_to_download.xmin;
        double ymax=bbox_to_download.ymax;
        double ymin=bbox_to_download.ymin;
		
        ArrayList<String> hgtFilenames = HgtReader.getHgtFileNames(ymin, xmin, ymax, xmax);
    
        for (String filename : hgtFilenames) {
        	
        	String dtmdirectorypath=DtmUtils.getDtmDirectoryPath();
        	
        	if (DtmUtils.hasDtmFile(dtmdirectorypath+File.separator+filename)) {
        		
        		GLog.i("dtm","existing "+filename);
        	} else {
        		
        		File hgtfile=new File(dtmdirectorypath+File.separator+filename);
        		File zipfile=new File(dtmdirectorypath+File.separator+filename+".zip");
        		GLog.i("dtm","downloading "+filename);
        		
        		zipfile.delete();
        		HttpUtils.downloadFile("https://dtm-files.example/dtm/"+filename+".zip", dtmdirectorypath+File.separator+filename+".zip");
        		
        		hgtfile.delete();
        		FileUtils.unpackZip(dtmdirectorypath,filename+".zip");
        		zipfile.delete();
        	}
        }
	
        DtmUtils.clearCache();
	}
	
	
	
	
	
	
	/**
	 * Country boxes come from the download_bbox setting text, parsed by BBOX.parseBBOX.
	 */
	private BBOX getCountryDownloadBBOX()
	{
		String bboxstring=ApplicationSettingsManager.getStringForSetting("download_bbox");
		return BBOX.parseBBOX(bboxstring);
	}
	
	
	/**
	 * For an opened-trail run (size -1), the trail stored under selectedTrack is registered with
	 * TrailMapsManager. The dialog then asks whether to go offline; either answer stores the
	 * online preference and posts MAP.
	 */
	private void confirmOnline()
	{		
		int trailid=settings.getInt("selectedTrack", 0);
		
		if (size==-1) {
			TrailMapsManager.addDownload(trailid);
		}
		
		
		AndroidUtils.playEndDownloadSound(this);
		
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(getString(R.string.ask_switch_offline)+"\n\n"+getString(R.string.download_duration)+" "+getDownloadDuration())
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	SharedPreferences.Editor editor=settings.edit();
            	editor.putBoolean("online", false);
            	editor.commit();
            	handler.sendEmptyMessage(MAP);
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	SharedPreferences.Editor editor=settings.edit();
            	editor.putBoolean("online", true);
            	editor.commit();
            	handler.sendEmptyMessage(MAP);
            }
        })
        .setCancelable(false)
        .show();		
	}
	
	
	
	
	/**
	 * Yes starts runnableRedownload on a new thread in place of the finished tile-walk thread; No
	 * goes on to the offline question as if nothing had failed.
	 */
	private void confirmRetry()
	{
		AndroidUtils.playEndDownloadSound(this);
		
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(getfailedTilesCount()+" "+getString(R.string.missing_tiles)+"\n"+getString(R.string.redownload_txt)+"\n\n"+getString(R.string.download_duration)+" "+getDownloadDuration())
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	if (thread!=null) thread.interrupt();
            	
            	thread=new Thread(runnableRedownload);
				thread.start();
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	confirmOnline();
            }
        })
        .setCancelable(false)
        .show();		
	}
	
	
	
	
	
	/**
	 * Walks the same zoom, column and row ranges that loadParams counted, taking a permit before
	 * each tile so at most ten workers run. Each loop checks downloadStatus, so a stop set by the
	 * handler, the back dialog or onStop ends the walk early.
	 */
	private Runnable runnableOSMDownload=new Runnable()
	{
		public void run()
		{
			GLog.i("filesdbmanager","--- runnableOSMDownload launched -----");
			
	    	BBOX bbox_to_download=getBBOXToDownload();
	    	
	        double xmax=bbox_to_download.xmax;
	        double xmin=bbox_to_download.xmin;
	        double ymax=bbox_to_download.ymax;
	        double ymin=bbox_to_download.ymin;
			
	        int minimumzoom,maximumzoom;
	        			
	    	minimumzoom=MaptilesProvider.getMinimumZoom();	   	    	
	    	
	    	// Same zoom choice as loadParams; keep both chains identical.
	    	if (size>0 && ApplicationSettingsManager.isSityTour()) maximumzoom=ApplicationSettingsManager.getIntForSetting("max_download_zoom_level");
	    	else if (size==-2) maximumzoom=10;
	        else if (size==-3) maximumzoom=12;
	        else if (size==-4) maximumzoom=13;
	        else if (size==-5) maximumzoom=14;
	        else if (size==-6) maximumzoom=12;
	        else if (size==-7) maximumzoom=14;
	        else if (size==-8) maximumzoom=10;
	        else if (size==-9) maximumzoom=12;
	        else if (size==-10) maximumzoom=12;
	        else if (size==-11) maximumzoom=14;
	        else maximumzoom=ZoomLevelsManager.getMaxDownloadZoomLevel();
			        
	        
	        
	        for(int i=minimumzoom; i<=maximumzoom && downloadStatus==DOWNLOAD_CONTINUE; i++) {
								
				int BottomRightXTileIndex = OSM.getTileXForLongitude(xmax, i);
				int TopLeftXTileIndex = OSM.getTileXForLongitude(xmin, i);
				int BottomRightYTileIndex = OSM.getTileYForLatitude(ymin, i);
				int TopLeftYTileIndex = OSM.getTileYForLatitude(ymax, i);
				
			
				for (int j=TopLeftXTileIndex;j<=BottomRightXTileIndex && downloadStatus==DOWNLOAD_CONTINUE;j++) {
					for (int k=TopLeftYTileIndex;k<=BottomRightYTileIndex && downloadStatus==DOWNLOAD_CONTINUE;k++) {
						
						Tile t=new Tile(layer, j, k, i,true);
						
						takeThread();
			            RunnableTileDownload runnableTileDownload=new RunnableTileDownload(t);
			            Thread threadTileDownload=new Thread(runnableTileDownload);
						// Each worker thread is named by layer, x, y and zoom of its tile.
						threadTileDownload.setName("Download_"+layer+"-"+j+"-"+k+"-"+i);
			            threadTileDownload.start();
					}
				}
			
	        }
	        
	        // Posts one REFRESH even when no tile was started, so a stopped download still ends.
	        handler.sendEmptyMessage(REFRESH);

		}
	};
	
	
	
	private Runnable runnableRedownload=new Runnable()
	{
		public void run()
		{
			
			redownload();
		}
	};
	
	
	
	
	/**
	 * Worker for one tile: it saves the tile, sorts the result into failed, existing or
	 * downloaded, then returns its permit and posts REFRESH. Each non-null tile adds exactly one
	 * to curTiles, which the finish test relies on.
	 */
	public class RunnableTileDownload implements Runnable
    {
        private Tile t;

        public RunnableTileDownload(Tile tile)
        {
           t=tile;
            
        }

        public void run()
        {
        	if (t!=null) {
        		
        		String filename=t.x+"_"+t.y+"_"+t.z+"_"+t.layer;
        		GLog.i("filesdbmanager","LAUNCHING THREAD FOR TILE "+filename);
        		int rc=0;

        		// Passes the redownload and permanent flags; the return code picks the counter
        		// below.
        		rc=t.save(redownload, ispermanentdownload, true);
        		
        		// 3: the tile already exists
        		if ((rc==2 && size>=-1) || rc==0) {
        			
        			// rc 0 is a failure for every area; rc 2 counts as one only when size is -1 or
        			// more, so in a country run it falls through to the success branch.
        			addfailedTile(t);
        			ConnectionErrorManager.addFailure();
        			GLog.i("filesdbmanager","failed");
        		} else if (rc==3) {
        			incexistingTiles();
        			GLog.i("filesdbmanager","existing");
        		} else {
        			ConnectionErrorManager.addDownload();
        			GLog.i("filesdbmanager","succeeded");
        			inccurTiles(); 
        		}
        	}
        	
        	
        	// The permit goes back before REFRESH is posted, so the last worker's message finds
        	// all 10 permits free.
        	freeThread();
        	
        	handler.sendEmptyMessage(REFRESH);
        }
    }
	
	

	/**
	 * Back does not leave at once: confirming sets the user stop, the loops end, and the handler's
	 * finish branch records the cancel and shows the map. Returning true consumes the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rc=false;
		
		if  (keyCode==KeyEvent.KEYCODE_BACK) {
			
			new AlertDialog.Builder(this)
	        .setTitle(R.string.title_stop_download)
	        .setMessage(R.string.message_stop_download)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	downloadStatus=DOWNLOAD_STOPPED_USER;
	            }
	        })
	        .setNegativeButton(R.string.no, null)
	        .setCancelable(false)
	        .show();
			rc=true;
		}else{
			rc=super.onKeyDown(keyCode, event);
		}
		
		return rc;
	}
	
	
	/**
	 * Leaving the screen stops the run; stopped tells the finish branch to end the process instead
	 * of returning to the map.
	 */
	public void onStop()
	{
		super.onStop();
		
		stopped=true;
		downloadStatus=DOWNLOAD_STOPPED_USER;
	}
	

}
