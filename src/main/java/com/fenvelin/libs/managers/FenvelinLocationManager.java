/*
 * Turns Android location fixes and NMEA sentences into the shared position, speed, altitude,
 * bearing and average speed held in AbstractLocationManager, and from time to time projects the
 * position onto a track. Callers pair startifneeded with stopifneeded, and a use count kept in
 * preferences decides when start registers the provider listeners and when stop drops them.
 * onLocationChanged derives every value per fix, and onNmeaReceived supplies a GGA altitude that
 * takes precedence once present. Provider callbacks invalidate the position when the provider of
 * the last fix goes away.
 */
package com.fenvelin.libs.managers;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.SmallMovementDetector;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.ProjectionInformation;

import java.util.Calendar;

/**
 * Singleton class to manage GPS data (Location Manager)
 *
 */
public class FenvelinLocationManager extends AbstractLocationManager implements LocationListener,GpsStatus.NmeaListener
{
	private SmallMovementDetector mSMD = new SmallMovementDetector();

	private LocationManager locationManager = null;
	private long timestamp;
	private boolean enableCoarseAccuracy = false;
	
	
	/**
	 * private constructor : must be called from getInstance only
	 */
	private FenvelinLocationManager(Context applicationContext)
	{
		this.locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		// The use count lives in preferences, so it can already be positive when the instance is
		// first built; tracking then resumes without a startifneeded call.
		if (getUseCount() > 0)
		start();
	}

	/**
	 * Get the (only) instance of this class. Call this method instead of direct instantiation.
	 * @return
	 */
	public synchronized static FenvelinLocationManager getInstance()
	{
		if (AbstractLocationManager.instance_for_app_context == null)
        {
			// Built once from the application context and stored in the shared
			// AbstractLocationManager slot, which the cast below relies on holding this class.
			AbstractLocationManager.instance_for_app_context = new FenvelinLocationManager(FenvelinApplication.getApplication());
        }
		
		return (FenvelinLocationManager) AbstractLocationManager.instance_for_app_context;
	}
	
	public synchronized boolean isNetworkProviderEnabled()
	{
		return PreferencesManager.getInstance().getBooleanForPreference("network_provider_enabled") && PreferencesManager.getInstance().getBooleanForPreference("allow_network_provider");
	}
	
	public synchronized void setNetworkProviderEnabled(boolean b)
	{
		// Listeners change only when the provider is allowed, tracking is running and the value
		// actually differs; otherwise only the preference is saved, and start reads it later.
		if (PreferencesManager.getInstance().getBooleanForPreference("allow_network_provider"))
		{
			if (this.isStarted())
			{
				// This comparison reads the stored preference, so it has to run before the write
				// at the end of the method.
				if (b != this.isNetworkProviderEnabled())
				{
					if (b)
					{
						Log.i("networkprovider", "network provider enabled");
						try
						{
							this.locationManager.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER, 0, 0,
									this);
						}
						catch(Exception ex)
						{
						}
					}
					else
					{
						Log.i("networkprovider", "network provider disabled");
						// removeUpdates drops every registration of this listener, GPS included,
						// which is why GPS is registered again right after.
						this.locationManager.removeUpdates(this);
						try
						{
							this.locationManager.requestLocationUpdates(
									LocationManager.GPS_PROVIDER, 0, 0,
									this);
						}
						catch(Exception ex)
						{
							//on peut planter si pas de gps
						}
						// A position that came from the network provider no longer has a live
						// source, so it is invalidated.
						if (lastprovider.equals(LocationManager.NETWORK_PROVIDER))
						{
							this.invalidateLocation();
							Log.i("networkprovider", "invalidating location because provider disabled manually");
						}
					}
				}				
			}
		}
		PreferencesManager.getInstance().putBooleanForPreference("network_provider_enabled",b);
	}
	
	/**
	 * Enables or disables coarse location fixes from the network provider; read at the next start.
	 */
	public synchronized void setCoarseAccuracyEnabled(Boolean enabled)
	{
		enableCoarseAccuracy = enabled;
	}

	public synchronized ProviderStatus getGPSProviderStatus()
	{
		// Only upgrades the status to ENABLED; in this class DISABLED is set by
		// onProviderDisabled, so a disabled GPS keeps whatever status was last recorded.
		if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			AbstractLocationManager.gpsProviderStatus = ProviderStatus.ENABLED;
		return AbstractLocationManager.gpsProviderStatus;
	}
	
    public synchronized void startifneeded()
    {
        // Only the step from zero starts tracking, and every call increments the count, so each
        // call needs one matching stopifneeded; two screens calling this give a count of 2, and
        // tracking stops after the second stopifneeded.
        if (this.getUseCount()==0)
        {
            GLog.i("FenvelinLocationManager", "starting");
            this.setUseCount(this.getUseCount()+1);
            start();
        }
        else
        {
            this.setUseCount(this.getUseCount()+1);   
        }
        // If start failed to register any provider it reset the count to 0, and this log shows
        // that.
        GLog.i("FenvelinLocationManager", "usecount="+this.getUseCount());
    }
	
    /**
     * Start location tracking
     * Must be called once (eg call startifneeded for multiple calls)
     */
	protected synchronized void start()
	{
		// The static started flag turns repeated calls into no-ops until stop clears it.
		if (!AbstractLocationManager.started)
		{
			AbstractLocationManager.started = true;
			
			boolean networkRegistered = false;
			// The network provider is registered when preferences allow it or coarse accuracy was
			// requested; if that fails, the error is logged and GPS is still tried.
			if (isNetworkProviderEnabled() || enableCoarseAccuracy)
			{
				try //on peut planter si pas de gps
				{
					Log.i("networkprovider", "Network provider enabled (start)");
					this.locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0,
							this);
					networkRegistered = true;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				Log.i("networkprovider", "Network provider not enabled (start)");
			}
			
			try 
			{
				// The status goes back to UNKNOWN on each start; the provider callbacks and
				// getGPSProviderStatus refine it later.
				gpsProviderStatus = ProviderStatus.UNKNOWN;
				this.locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0,
						this);

			} 
			catch (Exception ex) 
			{
				// State is rolled back only when neither provider registered, so a later
				// startifneeded can try again from a zero count.
				if (!networkRegistered)
				{
					this.setUseCount(0);
					AbstractLocationManager.started = false;
				}
				ex.printStackTrace();
			}
			
			// SDK is a string field, hence the parse; the NMEA listener is added only from Eclair
			// on.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) 
			{				
				Runnable r = new Runnable ()
                {
                    public void run()
                    {
                        try
        				{
        					locationManager.addNmeaListener(FenvelinLocationManager.this);	

        				}
        				catch(Exception ex)
        		        {
        					setUseCount(0);
        				    AbstractLocationManager.started = false;
        					ex.printStackTrace();
        		        }
                    }
                };
                (new Handler(Looper.getMainLooper())).post(r);
			}
		}
	}
	
	/**
	 * Stop if no other activity need location service
	 */
	public synchronized void stopifneeded()
    {
        // With a count of 1 the count becomes 0 and tracking stops; an unmatched call at 0 gives
        // -1, which does not stop and is clamped back to 0.
        this.setUseCount(this.getUseCount()-1);
        if (this.getUseCount()==0)
        {
            GLog.i("FenvelinLocationManager", "stopping");
            this.stop();
        }
        if (this.getUseCount()<0)
        {
            this.setUseCount(0);
        }
        GLog.i("FenvelinLocationManager", "usecount="+this.getUseCount());
    }
	
	/**
	 * Stop location tracking
	 */
	protected void stop()
	{
		if (AbstractLocationManager.started)
		{
			// One removeUpdates call unregisters both providers; the position is invalidated so no
			// stale fix is read while tracking is stopped.
			this.locationManager.removeUpdates(this);
			this.invalidateLocation();
			AbstractLocationManager.started = false;
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
			{
				this.locationManager.removeNmeaListener(this);
			}
		}
	}
	
	
	
    public void onLocationChanged(Location location) 
	{
        // The provider is stored first because the provider callbacks and the projection throttle
        // compare against it.
        this.lastprovider = location.getProvider();
        Log.d("LOCATIONPROVIDER", "Location Provider: "+lastprovider);
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // Uses the device clock at delivery, not the fix's own time.
        Calendar c = Calendar.getInstance();
		long locationtime = c.getTimeInMillis();
		boolean distanceTooSmall = false;
        this.accuracy = location.getAccuracy();
        // m/s to km/h: 10 m/s gives 36 km/h.
        this.speed = location.getSpeed() * 3.6;
        // NaN means no GGA altitude has been parsed yet, so the fix altitude is shifted by the
        // geoidOffset preference (0 if unset); once onNmeaReceived has stored a value, that value
        // is used unchanged on every later fix.
        if (new Float(this.correctedAltitude).isNaN())
        {
        	this.altitude = location.getAltitude();
        	this.altitude+=FenvelinApplication.getPreferences().getInt("geoidOffset", 0);
        }
        else
        {
        	this.altitude = this.correctedAltitude;
        }
        // The bearing keeps its previous value unless the move below is accepted.
        double gpsorientation = AbstractLocationManager.orientation;
        // Accuracy limit in metres is 20, or 70 with high_tolerance; a move must also exceed 8 m.
        float prefAccuracy = 20.0f;
        if(PreferencesManager.getInstance().getBooleanForPreference("high_tolerance")){
        	prefAccuracy = 70.0f;
       }
       float prefDistance =8.0f;

        
        // Both coordinates must differ from the reference point; if either is unchanged the fix
        // counts as too small and skips projection, while a move under 8 m or with poor accuracy
        // still leaves distanceTooSmall false.
        if ((this.oldOrientationLongitude!= this.longitude) && (this.oldOrientationLatitude!= this.latitude))
        {
            double distanceFromOld =
                    GeoUtils.distanceBetween(this.oldOrientationLatitude,
                                                                   this.oldOrientationLongitude,
                                                                  this.latitude,
                                                                  this.longitude);
           // The reference point moves only when a fix is accepted here, so small jitters add up
           // until they are more than 8 m from it.
           if((distanceFromOld > prefDistance )
        		   && this.accuracy < prefAccuracy){
        	// Bearing in degrees clockwise from north, from the coordinate deltas: equal positive
        	// deltas give 90 - 45 = 45, and moving west adds 180, so equal negative deltas give
        	// 225.
        	gpsorientation = (90.0 - Math.atan((this.latitude-this.oldOrientationLatitude)/(this.longitude-this.oldOrientationLongitude))*(180.0/Math.PI));

            if (this.longitude<this.oldOrientationLongitude)
            {
                gpsorientation += 180;
            }

            
			// A NaN from the division becomes 0, so a number is always stored.
			if (Double.isNaN(gpsorientation))
			{
				gpsorientation = 0.0;
			}


            // -1,-1 marks a reference that was never set, and then no speed sample is taken.
            if ((this.oldOrientationLatitude!=-1.0 ) && (this.oldOrientationLongitude!=-1.0))
            {
                double lastDistance = GeoUtils.distanceBetween(this.oldOrientationLatitude, this.oldOrientationLongitude,
            		  this.latitude, this.longitude);

                long timeMillis = System.currentTimeMillis();
                // Milliseconds since the previous accepted sample, stored next to its distance in
                // the 20-entry tables.
                double lastTime = timeMillis - time_millis_avg_speed;
                time_millis_avg_speed = timeMillis;
                updateValuesTabAverageSpeed(tabDistancesAverageSpeed, lastDistance);
                updateValuesTabAverageSpeed(tabTimeAverageSpeed, lastTime);
                cpt_buf_avg_speed += 1;
                // Once 20 samples exist, the counter drops back to 19 so that each later accepted
                // fix recomputes the average; 500 m over 60000 ms gives 0.5 km / 0.01667 h = 30
                // km/h.
                if (cpt_buf_avg_speed == 20)
                {
                    double sumDistancesMeters = 0;
					long sumTimeMilliSeconds = 0;
                    for (int i=0;i<20;i++)
                    {
                    	sumDistancesMeters += tabDistancesAverageSpeed[i];
                        sumTimeMilliSeconds += tabTimeAverageSpeed[i];
                    }
                    double sumTimeHour = sumTimeMilliSeconds / 3.6E6;  // conversion der millis in hours
					double sumDistancesKm = sumDistancesMeters/1000.0;
                    this.averageSpeed = sumDistancesKm / sumTimeHour; // speed in km/h
                    cpt_buf_avg_speed -= 1;
                }
            }
            this.oldOrientationLatitude = this.latitude;
            this.oldOrientationLongitude = this.longitude;
        }
        }
        else
        {
        	distanceTooSmall = true;
        }
        AbstractLocationManager.orientation = gpsorientation;
        // These copies are the input of the projection algorithm.
        this.lastlongitude = this.longitude;
        this.lastlatitude = this.latitude;
        
		// Projection runs at most every 2 s while the map screen is on and every 15 s otherwise,
		// only for GPS fixes that moved on both axes; Math.abs keeps the throttle working if the
		// clock goes back.
		boolean mapScreenIsOn = PreferencesManager.getInstance().getBooleanForPreference("mapScreen.isOn",false);
		if (mapScreenIsOn)
		{
			 if ((Math.abs( this.lastlocationtimeforprojectionalgorithm - locationtime ) > 2000) && !distanceTooSmall && lastprovider.equals("gps")             

                     ) // every 2s
			{
				runProjectionAlgorithm();
				this.lastlocationtimeforprojectionalgorithm = locationtime;
			}
		}
		else
		{
			if((Math.abs( this.lastlocationtimeforprojectionalgorithm - locationtime) > 15000) && !distanceTooSmall && lastprovider.equals("gps"))
            { // all 15s in background

				runProjectionAlgorithm();
				lastlocationtimeforprojectionalgorithm = locationtime;
			}
		}
        this.lastlocationtime = locationtime;
	}

	
	private void runProjectionAlgorithm() {
		Log.d("TIMER MAPSCREEN","Projection Algorithm is running now!");
		// Locking the shared ProjectionLocationManager and checking its executing flag keeps two
		// projections from running at once; the flag is cleared before the lock is released.
		synchronized(ProjectionLocationManager.getInstanceForPhoneAndTablet()){                  
			if(!ProjectionLocationManager.getInstanceForPhoneAndTablet().isExecuting()){
				long algoStart = System.currentTimeMillis();
				ProjectionLocationManager.getInstanceForPhoneAndTablet().setExecuting(true);
		// Both debug preferences default to true, so the work runs unless one of them is turned
		// off.
		if(FenvelinApplication.getPreferences().getBoolean("debugAlgorithm.projection", true)){
			ProjectionInformation geoPointerProjected = ProjectionLocationManager.getInstanceForPhoneAndTablet().getProjectedGeoPointer(new GeoPointer(lastlatitude, lastlongitude));
			// The accepted position moves to the projected point only when that point lies on the
			// track.
			if (geoPointerProjected != null && geoPointerProjected.isOnTrack() ){                             
				updateLastAcceptedGpsPositions(geoPointerProjected.getLatitude(),geoPointerProjected.getLongitude()); // update the GPS position marker                          
            }                                                                                                                                      

			if(FenvelinApplication.getPreferences().getBoolean("debugAlgorithm.roadbook", true)){
				boolean followedDirection = ProjectionLocationManager.getInstanceForPhoneAndTablet().getFollowedDirection();      
				RoadBookManager.getInstance().getDirectionAngle(10, 5, followedDirection); // in the meanning time, calcul the arrow angle of the road Book                                    
			 }
		}
		long algoEnd = System.currentTimeMillis();
        ProjectionLocationManager.getInstanceForPhoneAndTablet().setExecuting(false);
        Log.d("PROJECTION_RESOLVE","Algorithm duration: "+ (algoEnd-algoStart));          
		  		
			}
        }
	}
	
	public void onProviderDisabled(String provider) 
	{
        // Only the provider of the last fix can invalidate the position; losing the other provider
        // leaves it intact.
        if (this.lastprovider.equals(provider))
        {
            Log.i("networkprovider", "Invalidating location from "+provider);
        	this.invalidateLocation();
        }
        if (provider.equals(LocationManager.GPS_PROVIDER))
        {
        	// Losing GPS raises the warning flag and records DISABLED, which getGPSProviderStatus
        	// keeps until GPS is enabled again.
        	AbstractLocationManager.warngpsproviderdisabled = true;
        	AbstractLocationManager.gpsProviderStatus = ProviderStatus.DISABLED;
        }
	}
	
	public void onProviderEnabled(String provider) 
	{
		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			AbstractLocationManager.warngpsproviderdisabled = false;
			AbstractLocationManager.gpsProviderStatus = ProviderStatus.ENABLED;
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.i("FenvelinLocationManager", "status changed");
		if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
		{
			Log.i("networkprovider", "provider temporarily unavailable : "+provider);
			
		}
		else if (status == LocationProvider.OUT_OF_SERVICE)
		{
			Log.i("networkprovider", "provider out of service : "+provider);
		}
		else if (status == LocationProvider.AVAILABLE)
		{
			Log.i("networkprovider", "provider available : "+provider);
		}
		// Same rule as onProviderDisabled: invalidate only when the unavailable provider supplied
		// the last fix.
		if (((status == LocationProvider.TEMPORARILY_UNAVAILABLE) || status == LocationProvider.OUT_OF_SERVICE) && (this.lastprovider.equals(provider)))
		{			
			this.invalidateLocation();
			Log.i("networkprovider", "invalidating location because provider unavailable");
		}
	}
	
	/**
	 * reception de la phrase nmea : on extrait l'altitude absolue
	 */
	public void onNmeaReceived(long timestamp, String nmea)
	{
		/*
		 * La phrase nmea peut etre du format suivant :
		 * $GPGGA,185246.00,4415.1023,N,00301.0425,E,1,07,1.26,2447.6,M,49.4,M,,*6B
		 * $GPGGA,152343,5755.1635,N,02735.9000,E,1,08,,4.1588,M,16.7944,M,,*49
		 * $GPGGA,23:59:59.20,1.2345,N,6.789,W,00,00,0,-1234.567,-12.345,,*56
		 */
		
		if (nmea.startsWith("$GPGGA"))
		{
			// With the first sample, field 9 is 2447.6 and field 11 is 49.4, and both are stored;
			// the third sample has an empty field 11, so nothing changes.
			String[] splitter = nmea.split(",");
			// A bad number or a short sentence throws and is ignored, and the previous values
			// stay.
			try
			{
				if (splitter.length>=9)
				{
					if ((!(splitter[9].equals(""))) && (splitter.length>=11))
					{
						if (!(splitter[11].equals("")))
						{
							double alt = Double.parseDouble(splitter[9]);
							double geoid = Double.parseDouble(splitter[11]);
							// The altitude is stored without adding the geoid value, and
							// onLocationChanged uses it as it is.
							this.correctedAltitude = alt;
							this.correctedGeoid = geoid;
						}
					}
				}
			}
			catch(Exception ex)
			{
				
			}
		}
	}
	
	public synchronized int getUseCount()
	{
		// Stored in preferences, so the count outlives this instance and is shared by every caller
		// of the singleton.
		return PreferencesManager.getInstance().getIntForPreference("app_lm_use_count");
	}
	
	protected synchronized void setUseCount(int value)
	{
		GLog.v("Location", "count of gps use: " + value);
		PreferencesManager.getInstance().putIntForPreference("app_lm_use_count",value);
	}
}
