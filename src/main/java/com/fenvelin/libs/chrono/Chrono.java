/*
 * Keeps the running totals of a recording session: distance, duration, maximum speed, altitude
 * range and, computed in the background, elevation gain and loss. Callers feed it through
 * updateValues, and it counts only while AbstractTrackRecorder reports STATE_RECORDING. A call
 * without a location adds one second, and a call with a location fix adds distance and altitude.
 * Totals persist in App.getPreferences through saveValues and loadValues, and getInstance loads
 * them when the shared instance is created. Elevation figures come from DenivCalculator over the
 * recorder's trail points and are refreshed at most once every 30 seconds.
 */
package com.fenvelin.libs.chrono;

import android.content.SharedPreferences;
import android.util.Log;

import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.managers.AbstractLocationManager;
import com.fenvelin.libs.maps.DenivCalculator;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * Cette classe est chargé de gérer le chronométre
 *
 */
public class Chrono {
	/*
	 * Constants
	 */
	
	public static float MAX_INACCURACY_ELEVATION_VALUE=30.0f;
	
	
	
	/*
	 * === Singleton ===
	 */
	
	public static Chrono chrono = null;
	
	/**
	 * Creates the shared instance on first use and restores persisted totals into it, so a
	 * restarted process continues the saved session.
	 */
	public static Chrono getInstance()
	{
		if(chrono == null)
		{
			chrono = new Chrono();
			chrono.loadValues();
		}
		return chrono;
	}
	
	/*
	 * === Properties ===
	 */
	
	private boolean mIgnoreDuration=false;
	
	private Timer chronotimer = null;
	
	/**
	 * Distance totale du chrono
	 */
	private double totaldistance = 0.0;
	/**
	 * Durée totale du chrono
	 */
	private int totalduration = 0;
	
	/**
	 * Last elevation result and when it was computed. Both stay null until updateDeniv succeeds,
	 * and reset clears both together.
	 */
	public DenivInfo denivInfo = null;
	public Date denivInfoDate = null;
	
	/**
	 * Sentinel meaning no altitude has been seen yet. Any real altitude is below Float.MAX_VALUE,
	 * so the first accepted value replaces it.
	 */
	private double minAltitude = Float.MAX_VALUE;
	
	private double maxAltitude = -Float.MAX_VALUE;
	
	/**
	 * Vitesse maximum du chrono
	 */
	private double maxspeed = 0.0;
	/**
	 * Indique si l'on est au premier point 
	 */
	private boolean isfirstpoint = true;
	
	/**
	 * The first fix accurate enough for elevation only clears this flag, and min/max tracking
	 * starts with the next such fix.
	 */
	private boolean isfirstpointOnElevation = true; 
	/**
	 * Derniere latitude
	 */
	private double lastlatitude = -1.0;
	/**
	 * Derniere longitude
	 */
	private double lastlongitude = -1.0;
	
	
	/**
	 * Derniere altitude
	 */
	private double lastaltitude = Double.NaN;
	
	
	
	public void init()
	{
		loadValues();
	}
	
	public double getTotaldistance() {
		return totaldistance;
	}

	public int getTotalduration() {
		return totalduration;
	}

	public double getMaxspeed() {
		return maxspeed;
	}

	/**
	 * verify if elevation source are valid
	 */
	public boolean isDenivSourceValid(){
		// Returns true while nothing has been computed, and false only when a result exists
		// without a positive elevation.
		if(denivInfo == null){
			return true;
		}else{
			if(denivInfo.getPosden() == null){
				return false;
			}else{
				return true;
			}
		}
	}

	/**
	 * Starts a background refresh and returns the current value at once, so the result may be
	 * stale or null until that thread finishes.
	 */
	public Double getPositiveElevation(HgtReader hgtReader) {
		updateDenivAsyncIfNeeded(hgtReader);
		return denivInfo == null ? null : denivInfo.getPosden();
	}

	public Double getNegativeElevation(HgtReader hgtReader) {
		updateDenivAsyncIfNeeded(hgtReader);
		return denivInfo == null ? null : denivInfo.getNegden();
	}

	public Double getTotalElevation(HgtReader hgtReader) {
		updateDenivAsyncIfNeeded(hgtReader);
		return denivInfo == null ? null : denivInfo.getTotalden();
	}

	public double getMinimumAltitude() {
		return minAltitude;
	}
	
	public double getMaximumAltitude() {
		return maxAltitude ;
	}
	
	private void setMinimumAltitudeIfNeeded(double elv)
	{
		if(minAltitude>elv)
		{
			minAltitude = elv;
		}
	}
	
	private void setMaximumAltitudeIfNeeded(double elv)
	{
		android.util.Log.d("MaxAltitude", "set maximum altitude");
		if(maxAltitude<elv)
		{
			maxAltitude = elv;
		}
	}
	
	/**
	 * add distance to total distance
	 * @param distance the distance to add
	 */
	public void addDistance(double distance)
	{
		totaldistance += distance;
	}
	
	/**
	 * Add duration to total duration
	 * @param duration the duration to add
	 */
	public void addDuration(int duration)
	{
		totalduration += duration;
	}
	
	/**
	 * Update the maximum speed if the given speed is higher
	 * @param speed the current speed
	 */
	public void setMaxSpeedIfNeeded(double speed)
	{
		if(speed > maxspeed)
			maxspeed = speed;
	}
	
	
	public double getAverageSpeed()
	{
		// Distance per second times 3.6, the factor from metres per second to kilometres per hour.
		// For example, 1000 / 500 = 2, which gives 7.2.
		return (totaldistance/totalduration) * 3.6;
	}
	
	/**
	 * Save all the chrono values
	 */
	public void saveValues()
	{
		SharedPreferences settings = App.getPreferences();
	      
		// Doubles are narrowed to float, and commit writes synchronously before returning.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("chronoduration", totalduration);
		editor.putFloat("chronodistance", (float)totaldistance);
		editor.putFloat("chronomaxspeed", (float)maxspeed);
		editor.putFloat("minAltitude", (float)minAltitude);
		editor.putFloat("maxAltitude", (float)maxAltitude);
	      
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Restore all the chrono values
	 */
	public void loadValues()
	{
		SharedPreferences settings = App.getPreferences();
	    totalduration = settings.getInt("chronoduration", 0);
	    totaldistance = settings.getFloat("chronodistance", 0.0f);
	    maxspeed = settings.getFloat("chronomaxspeed", 0.0f);
	    // These defaults equal the field sentinels, so a fresh install reads back as "no altitude
	    // recorded".
	    minAltitude = settings.getFloat("minAltitude", Float.MAX_VALUE);
	    maxAltitude = settings.getFloat("maxAltitude", -Float.MAX_VALUE);
	}
	
	/**
	 * Remet a zero tous les valeur du chrono
	 */
	public synchronized void reset()
	{
		totalduration = 0;
		totaldistance = 0.0;
		maxspeed = 0.0;
		isfirstpoint = true;
		isfirstpointOnElevation = true; 
		denivInfo = null;
		denivInfoDate = null;
		minAltitude = Float.MAX_VALUE;
		maxAltitude = -Float.MAX_VALUE;
		// Persists the zeroed totals at once, so a later loadValues cannot bring the old session
		// back.
		saveValues();
	}
	
	
	/**
	 * Met a jours toutes les informations du chronometre
	 */
	public void updateValues()
	{
		// With islocationupdate false the coordinates are never read, so the call only adds
		// duration and updates the maximum speed.
		updateValues(false, -1.0, -1.0, -1.0);
	}
	
	public void updateValues(boolean islocationupdate, double latitude, double longitude, double altitude)
	{
		AbstractLocationManager manager = AbstractLocationManager.getInstance();
	    int intervalinseconds = 1;
	    
	    // Paused or stopped recordings change nothing here.
	    if(AbstractTrackRecorder.getInstance().getCurrentStatus() == AbstractTrackRecorder.STATE_RECORDING)
	    {
	    	if(islocationupdate)
	    	{	    		
	    		//on vérifie que la prise de mesure est avec une précision d'au moins 70 m
	    		if(manager.isLocationValid() && manager.getAccuracy() < 70.0)
	    		{
	    			
	    	    	//On vérifie si on est pas au premier point
	    			if(isfirstpoint)
	    			{
	    				// The first valid fix only sets the starting point, so no distance is
	    				// measured from the initial -1.0 coordinates.
	    				isfirstpoint = false;
	    			}else
	    			{
	    				//on ajoute la distance au total
		    			double distance = GeoUtils.distanceBetween(lastlatitude, lastlongitude, latitude, longitude);
		    			Log.v("Distance", "Adding distance: "+ distance);
		    			addDistance(distance);

	    				// Elevation needs accuracy under 30, which is stricter than the 70 used
	    				// for distance. For example, a fix at 45 adds distance but leaves the
	    				// altitude range untouched.
	    				if(manager.getAccuracy()<MAX_INACCURACY_ELEVATION_VALUE){
		    	    		if(isfirstpointOnElevation){
	    						isfirstpointOnElevation = false;								    		
		    	    		}else{
		    	    			setMinimumAltitudeIfNeeded(altitude);
			    				setMaximumAltitudeIfNeeded(altitude);
		    	    		}
	    					lastaltitude = altitude;
						}
	    			}
					
	    			
	    			// Updated on every valid fix, the first included, so the next fix measures its
	    			// distance from here.
	    			lastlatitude = latitude;
					lastlongitude = longitude;
	    		}
	    	}else
			{
				// Time starts counting only after the first valid fix. For example, ten calls made
				// before any fix add nothing.
				if(!isfirstpoint)
				{
					if(!mIgnoreDuration)
	    				totalduration += intervalinseconds;

					// Saved on every counted call, so the persisted totals trail the live ones by
					// at most one call.
					saveValues();
				}
				
			}
	    	
	    	// Runs for both kinds of call while recording, using the manager's current speed.
	    	setMaxSpeedIfNeeded(manager.getSpeed());
	    		    	
    	}
	    
    }
	
	public void markFirstPoint(boolean first){
		isfirstpoint = first;
	}
	
	private void updateDenivAsyncIfNeeded(final HgtReader hgtReader) {
		GLog.i("deniv", "asking for deniv update");
		// Checked before spawning a thread, so no thread starts when there are no trail points.
		final ArrayList<TrailPoint> trailPoints = AbstractTrackRecorder.getInstance().getTrailpoints();
		if(trailPoints == null){
			GLog.i("deniv", "trail points not available");
			return;
		}
		
		GLog.i("deniv", "launching thread to update deniv");
			// Each call starts a new thread. Because updateDenivIfNeeded is synchronized, the
			// threads run one at a time, and those arriving within 30 seconds of a result skip the
			// work.
			new Thread(new Runnable() {
				@Override
				public void run() {
					updateDenivIfNeeded(hgtReader);
				}
			}).start();
	}

	synchronized private void updateDenivIfNeeded(HgtReader hgtReader) {
		Date now = new Date();
		// denivInfoDate is read only when denivInfo is non-null, and the two are set together. For
		// example, a result 31000 ms old is recomputed, while one 20000 ms old is kept.
		if(denivInfo == null || now.getTime() - denivInfoDate.getTime() > 30000L) {
			GLog.i("deniv", "deniv update needed");
			updateDeniv(hgtReader);
		}
		else {
			GLog.i("deniv", "deniv update not needed");
		}
		
	}

	synchronized public void updateDeniv(HgtReader hgtReader) {
		GLog.i("deniv", "updating deniv");
		ArrayList<TrailPoint> trailPoints = AbstractTrackRecorder.getInstance().getTrailpoints();
		if(trailPoints == null){
			GLog.i("deniv", "trail points not available");
			return;
		}
		
		// Returning early leaves denivInfo as it was, so the next request tries again.
		if(trailPoints.size() < 2 || totaldistance == 0){
			GLog.i("deniv", "not enough trail points or distance to calculate deniv");
			return;
		}
		
		LocationPath lp = new LocationPath(trailPoints.size());
		for (int i=0;i<trailPoints.size(); i++) {
			TrailPoint trailPoint = trailPoints.get(i);
			// The Y coordinate is passed first and X second, with Z narrowed to float.
			lp.addLocation(new Location(trailPoint.getY(), trailPoint.getX(), (float) trailPoint.getZ()));
		}
		denivInfo = DenivCalculator.calculateDeniv(lp, hgtReader);
		// This timestamp drives the 30-second freshness check in updateDenivIfNeeded.
		denivInfoDate = new Date();
		GLog.i("deniv", "deniv updated : " + denivInfo.toString());
	}
	
	public Chrono()
	{
		
	}

	/**
	 * When true, calls without a location stop adding time, while distance and speed keep
	 * accumulating.
	 */
	public void setDurationIgnorance(boolean ignoreDuration) {
		mIgnoreDuration = ignoreDuration;
	}
	
	/**
	 * Ready only when a result exists that used at least one point. A count of 0 means the
	 * calculation had nothing to work from.
	 */
	public boolean isDenivReady() {
		if(denivInfo != null) {
			return denivInfo.getNpointsused()!=0;
		}
		return false;
		
	}
	
}
