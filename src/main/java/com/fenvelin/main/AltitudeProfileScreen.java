/*
 * Draws an elevation profile that compares a planned trail with the live recording, and lists the
 * recorded measures below it. onCreate takes the non-simplified GPX from the bound service,
 * restores the show toggles and smooths the trail once into a static list shared across instances.
 * A timer posts REFRESH_GRAPH every 5 s to a handler on the UI thread, which redraws the graph and
 * refreshes the list. refreshGraph removes the series it added earlier, matching them by color,
 * then re-adds distance/elevation series and greys out stretches where the recorded elevation is
 * inaccurate. Tapping a legend panel toggles its series and redraws the graph.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.MeasureLineInfoListAdapter;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.chrono.Chrono;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.math.AltitudeSmoother;
import com.fenvelin.libs.math.AltitudeSmootherListener;
import com.fenvelin.libs.ui.StatisticView;
import com.fenvelin.libs.ui.StatisticView.ColorimetricArea;
import com.fenvelin.libs.ui.StatisticView.LineStatInfo;
import com.fenvelin.libs.ui.StatisticView.ShapeStatInfo;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.sity.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AltitudeProfileScreen extends Activity implements AltitudeSmootherListener{
	/**
	 * Static, so the smoothed trail is computed once and reused by later instances of this screen
	 * for as long as it stays set.
	 */
	public static ArrayList<TrailPoint> smoothedTrail;
	private GPXObject gpx; 

	private StatisticView staView;
	private TextView mWindowsLabel[] = new TextView [6];
	/**
	 * Message code the timer sends to the handler to trigger a redraw.
	 */
	private static int REFRESH_GRAPH=0;
	private int selectedAlgo;
	private String coeff1, coeff2,coeff3;
	private TextView lblWarning;
	private TextView lblTitleRando;
	private LinearLayout llTrail, llGPS, llRecord;
	/**
	 * All three toggles default to true and are saved in the instance state, so they survive
	 * recreation.
	 */
	private boolean showTrail=true, showRecord=true, showGPS=true;
	private TextView lblNoRecording;
	/**
	 * Reset to 0 and summed over the whole recording on every refresh, in meters.
	 */
	private double mDistanceUtilLastCheck;
	
	/**
	 * The timer runs on its own thread and touches no views itself. It only posts a message to the
	 * handler.
	 */
	Timer refreshTimer;
	private static final int SOURCE_WEB = 0, SOURCE_LOCAL = 1, SOURCE_ACCOUNT = 2;
	private static final int MINIMUM_DISTANCE_FOR_SHOWING_GRAPH = 200;
	private ListView mListView;
	
	@Override
	protected void onStart(){
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ACRAUtils.reportOnCreate(this);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.elevation_profile);
		
		btnFullscreen = (ImageButton) findViewById(R.id.btnFullscreen);
		btnFullscreen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchScreenOrientation();
			}
		});
		initControls();
		
		QuataDorService se = null;
		// When the service is missing, gpx stays null. The trail series is then never plotted, and
		// smoothTrail does nothing.
		se = (QuataDorService) ServiceRunner.getInstance().getBinder().getService();
		if(se!=null){
			gpx = se.getAlarmInterface().getNonSimplifiedGPX();
		}
		// Restored flags must be applied before the panel backgrounds are colored below, since the
		// colors reflect them.
		if(savedInstanceState!=null){
			showTrail=savedInstanceState.getBoolean("showTrail");
			showRecord=savedInstanceState.getBoolean("showRecord");
			showGPS=savedInstanceState.getBoolean("showGPS");
		}
		// Light green marks a shown series and white marks a hidden one. The click listeners use
		// the same rule.
		if(showTrail){
			llTrail.setBackgroundColor(getResources().getColor(R.color.fenvelin_lightgreen));
		}
		else{
			llTrail.setBackgroundColor(Color.WHITE);
		}
		if(showRecord){
			llRecord.setBackgroundColor(getResources().getColor(R.color.fenvelin_lightgreen));
		}
		else{
			llRecord.setBackgroundColor(Color.WHITE);
		}
		refreshTimer = new Timer();
		// The first redraw comes 5 s after creation, then one every 5 s, until onDestroy cancels
		// the timer.
		refreshTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(REFRESH_GRAPH);
			}
		}, 5000, 5000);
		if(FenvelinApplication.getPreferences().getBoolean("nosleep", false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Smoothing runs only the first time, while the static list is still null.
		if(smoothedTrail==null)smoothTrail();
		
		mListView = (ListView)findViewById(R.id.listViewRawData);
		if(mListView!=null)
		{
			// The adapter wraps the manager's measure list, and refreshCounterValues tells it to
			// redraw.
			MeasureLineInfoListAdapter mad = new MeasureLineInfoListAdapter(this, RecordMeasureManager.getInstance().getMeasures());
			mListView.setAdapter(mad);
		}
		lblNoRecording = (TextView)findViewById(R.id.lblNoRecording);
		if(lblNoRecording!=null)
		{
			// status 2: nothing is being recorded
			if(TrackRecorder.getInstance().getCurrentStatus() == 2)
			{
				lblNoRecording.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			else
			{
				lblNoRecording.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Requests the opposite of the current orientation. Android then normally recreates the
	 * activity, and onSaveInstanceState keeps the toggles.
	 */
	protected void switchScreenOrientation() {
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	protected void refreshCounterValues() {
		// The list view is looked up again on each call, so this does nothing in a layout without
		// it.
		ListView listView = (ListView)findViewById(R.id.listViewRawData);
		if(listView!=null)		
		{
			MeasureLineInfoListAdapter mad = (MeasureLineInfoListAdapter) listView.getAdapter();
			mad.notifyDataSetChanged();
		}
	}
	/**
	 * Builds the trail from the GPX points and prefers the terrain-model altitude at each point.
	 * Only when that is NaN does it fall back to the GPX elevation. Points that are left with no
	 * usable elevation are dropped before smoothing.
	 */
	public void smoothTrail(){
			if(smoothedTrail==null&&gpx!=null){
				Vector<GeoPointer> gpxTrailPoints = gpx.getTrailPoints();
				ArrayList<TrailPoint> trail = new ArrayList<TrailPoint>(gpxTrailPoints.size());
				GeoPointer tmpGeoPointer;
				double lat,lon;
				TrailPoint tmpTrailPoint;
				double altitude;
				for(int i=0;i<gpxTrailPoints.size();i++){
					tmpGeoPointer = gpxTrailPoints.get(i);
					lat = tmpGeoPointer.getLatitude();
					lon = tmpGeoPointer.getLongitude();
					// Example: if the DTM gives NaN and the GPX elevation is -9999, the point is
					// skipped. If the DTM gives 812.4, that value is used whatever the GPX holds.
					altitude = DtmUtils.getAltitude(lat,lon);
					if(Double.isNaN(altitude))
						altitude = tmpGeoPointer.getElevation();
					// -9999 and below means no elevation data
					if(altitude>-9999d&&!Double.isNaN(altitude)){
						// The fourth argument is the accuracy, as in refreshGraph, and it is set
						// to 0 for trail points.
						tmpTrailPoint = new TrailPoint(lon, lat, altitude, 0d, tmpGeoPointer.getTime());
						trail.add(tmpTrailPoint);
					}
				}
				AltitudeSmoother as = new AltitudeSmoother(true);
				as.setAlgorithmType(AltitudeSmoother.ALGORITHM_KALMAN);
				// Kalman smoothing runs with fixed coefficients 0.01, 5.0 and 0.15. The initial 0
				// for coef3 is overwritten before it is used.
				Float coef1, coef2, coef3=0.0f;
				coef1 = 0.01f;
				coef2 = 5.0f;
				coef3 = 0.15f;
				
				as.setSmoothParams(coef1,coef2,coef3);
				// The smoother returns the smoothed points, null when smoothing failed: the raw
				// points are plotted then.
				as.addPoints(trail);
				ArrayList<TrailPoint> smoothed = as.getResult().points;
				smoothedTrail = smoothed != null ? smoothed : trail;
		}
	}
	private ImageButton btnFullscreen;

	public void initControls() {
		staView = (StatisticView) findViewById(R.id.staView);
		staView.setMustDrawPoints(false);
		staView.setLabelX(getString(R.string.graph_scale_distance));
		staView.setLabelY(getString(R.string.graph_scale_elevation));
	    lblWarning = (TextView)findViewById(R.id.lblWarning);
	    lblTitleRando = (TextView)findViewById(R.id.lblTitleRando); 
	    lblWarning.setVisibility(TextView.GONE);
	    llTrail = (LinearLayout)findViewById(R.id.llTrail); 
	    llRecord = (LinearLayout)findViewById(R.id.llRecord);
	    llTrail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showTrail = !showTrail;
				if(showTrail){
					llTrail.setBackgroundColor(getResources().getColor(R.color.fenvelin_lightgreen));
				}
				else{
					llTrail.setBackgroundColor(Color.WHITE);
				}
				refreshGraph();
			}
		});
	    llRecord.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showRecord = !showRecord;
				if(showRecord){
					llRecord.setBackgroundColor(getResources().getColor(R.color.fenvelin_lightgreen));
				}
				else{
					llRecord.setBackgroundColor(Color.WHITE);
				}
				refreshGraph();				
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showTrail", showTrail);
		outState.putBoolean("showRecord", showRecord);
		outState.putBoolean("showGPS", showGPS);
	}
	

	protected void recalculate() {
		refreshGraph();
	}

	
	public void refreshGraph(){
		staView.clearColorimetricAreas();
		// Series are identified only by their color. The colors used when adding them further down
		// must match these, or old series would pile up on the graph.
		staView.removeStatInfo(Color.argb(255,255, 100, 100));
		staView.removeStatInfo(Color.argb(255,0, 175, 0));
		staView.removeStatInfo(Color.argb(150, 255,0, 0));
		// The warning shows when the recording is shorter than 200 m and no trail series can be
		// drawn, for example 150 m recorded with no GPX. The series removed above then stay
		// removed, so the graph is empty.
		if(TrackRecorder.getInstance().getTrailLength()<200d&&(gpx==null||!showTrail)){
			lblWarning.setVisibility(TextView.VISIBLE);
		}
		else{
			lblWarning.setVisibility(TextView.INVISIBLE);
			ArrayList<TrailPoint> record = new ArrayList<TrailPoint>();
			ArrayList<TrailPoint> trash = new ArrayList<TrailPoint>();
			// status 0 or 1: a recording is running or paused
			if(TrackRecorder.getInstance().getCurrentStatus() == 0
				||TrackRecorder.getInstance().getCurrentStatus() == 1){
				// record holds the prepared trail points. trash rebuilds each unfiltered point
				// with its accuracy and an empty time.
				record = new ArrayList<TrailPoint>(TrackRecorder.getInstance().prepareTrailPoints());
				for(int i=0;i<TrackRecorder.getInstance().unfilteredPoints.size();i++){
					trash.add(new TrailPoint(TrackRecorder.getInstance().unfilteredPoints.get(i).getX(), TrackRecorder.getInstance().unfilteredPoints.get(i).getY(), TrackRecorder.getInstance().unfilteredPoints.get(i).getZ(), TrackRecorder.getInstance().unfilteredPoints.get(i).accuracy, ""));
				}
			}
			if(smoothedTrail!=null)smoothTrail();
			ColorimetricArea asi = null;

			ShapeStatInfo recordLSI = new ShapeStatInfo();
			if(record!=null&&record.size()>0&&showRecord){
				double distance = 0.0d;
				// distance is kept in meters but plotted in km. results[0] stays 0 for the first
				// point, so the profile starts at x = 0.
				mDistanceUtilLastCheck = 0d;
				for(int i=0;i<record.size();i++){
					float results[]= new float[1];
					if (i>0){
						// distanceBetween takes latitude then longitude, which are getY and getX.
						results[0] = GeoUtils.distanceBetween(record.get(i-1).getY(), record.get(i-1).getX(),record.get(i).getY(), record.get(i).getX());
					}
					distance+=results[0];
					mDistanceUtilLastCheck +=results[0];
					  // Example: segments of 250 m and then 600 m give x values 0, 0.25 and 0.85.
					  recordLSI.set(distance/1000.0,record.get(i).getZ());
					  // stretches with inaccurate elevation are greyed out on the graph
					  if(record.get(i).accuracy >= Chrono.MAX_INACCURACY_ELEVATION_VALUE){
						   // A run of inaccurate points grows one area, from the first point's
						   // distance to the latest one. The area is colored grey and added when
						   // the next accurate point arrives.
						   if(asi!=null){
							   asi.setEnd(distance/1000.0);
						   }
						   else{
							   asi = new ColorimetricArea();
							   asi.setStart(distance/1000.0);
							   asi.setEnd(distance/1000.0);
						   }
					   }
					   else{
						   if(asi!=null){
							  asi.setColor(Color.LTGRAY);
							  staView.addColorimetricArea(asi);
							  asi = null;
						   }
					   }
				}
				// The recording is drawn at 3.5 and the trail at 4.5, both with fill transparency
				// 50.
				recordLSI.setWidth(3.5f);
				recordLSI.setFillTransparency(50);
			}
			
			ShapeStatInfo trailLSI = new ShapeStatInfo();
			if(smoothedTrail!=null&&smoothedTrail.size()>0&&showTrail){
				double distance = 0.0d;

				for(int i=0;i<smoothedTrail.size();i++){
					float results[]= new float[1];
					if (i>0){
						results[0] = GeoUtils.distanceBetween(smoothedTrail.get(i-1).getY(), smoothedTrail.get(i-1).getX(),smoothedTrail.get(i).getY(), smoothedTrail.get(i).getX());
					}
					distance+=results[0];
					  trailLSI.set(distance/1000.0,smoothedTrail.get(i).getZ());
				}
				trailLSI.setWidth(4.5f);
				trailLSI.setFillTransparency(50);
			}
			LineStatInfo trashLSI = new LineStatInfo();
			// Each series is added only when isClean() is false, using the same color that the
			// removal at the top of the method matches.
			if(!trashLSI.isClean()){
				staView.addStatInfo(trashLSI,Color.argb(150, 255,0, 0));
			}
			if(!trailLSI.isClean()){
				staView.addStatInfo(trailLSI,Color.argb(255,0, 175, 0));
			}
			if(!recordLSI.isClean())
				staView.addStatInfo(recordLSI, Color.argb(255, 255, 100, 100));
			
		}
	}
	
	/**
	 * Returns the first recorded point whose accuracy is under the elevation threshold, or null
	 * when there is none or the track is empty.
	 */
	private static TrailPoint selectFirstValidGPS(){
		TrailPoint tp = null;
		for(int i=0;i<TrackRecorder.getInstance().getTrailpoints().size();i++){
			if(TrackRecorder.getInstance().getTrailpoints().get(i).accuracy<Chrono.MAX_INACCURACY_ELEVATION_VALUE){
				tp = TrackRecorder.getInstance().getTrailpoints().get(i);
				break;
			}
		}
		return tp;
	}
	
	/**
	 * Scans from the end and returns the last recorded point under the accuracy threshold, or
	 * null.
	 */
	private static TrailPoint selectLastValidGPS(){
		TrailPoint tp = null;
		for(int i=TrackRecorder.getInstance().getTrailpoints().size()-1;i>=0;i--){
			if(TrackRecorder.getInstance().getTrailpoints().get(i).accuracy<Chrono.MAX_INACCURACY_ELEVATION_VALUE){
				tp = TrackRecorder.getInstance().getTrailpoints().get(i);
				break;
			}
		}
		return tp;
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and can
	 * touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == REFRESH_GRAPH){
				refreshGraph();
				refreshCounterValues();
			}
		};
	};
	/**
	 * These callbacks do nothing, because smoothTrail reads the smoother's output directly from
	 * getResult().
	 */
	@Override
	public void onSmoothCompleted() {
	}
	@Override
	public void onSmoothFailed() {
		
	}
	@Override
	public void onPointIgnored(GeoPoint geopoint, int reason) {
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws at once so the graph is not blank until the timer's first tick 5 s later.
		refreshGraph();
		refreshCounterValues();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further REFRESH_GRAPH messages once the views are gone. purge drops the
		// cancelled task.
		refreshTimer.cancel();
		refreshTimer.purge();
		refreshTimer = null;
	}

	
}
