package com.fenvelin.libs.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;

/**
 * Counted listener on the GPS provider, and the network provider when coarse accuracy is on; -1
 * marks a missing value in every field.
 */
public class FenvelinLocationManager  implements LocationListener{

	private static FenvelinLocationManager geoliveslocationmanager=null;
	private boolean enableCoarseAccuracy = false;
	private LocationManager locationManager=null;
	private int usecount = 0;
	private double latitude=-1;
	private double longitude=-1;
	private double lastlatitude=-1;
	private double lastlongitude=-1;
	private double accuracy=-1;
	private double speed=-1;
	private double altitude=-1;
	private double orientation=-1;
	private double implSpeed=-1;

	private boolean started = false;

	// Set when the gps provider gets disabled, cleared once checked.
	private boolean warngpsproviderdisabled = false;
	
	public FenvelinLocationManager(){
		if(locationManager==null)
			locationManager = (LocationManager) App.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static FenvelinLocationManager getInstance(){
		if(geoliveslocationmanager == null){
			geoliveslocationmanager = new FenvelinLocationManager();
		}
		
		return geoliveslocationmanager;
	}
	
	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public double getAccuracy() {
		return accuracy;
	}

	public double getSpeed() {
		return speed;
	}
	
	public double getAltitude() {
		return altitude;
	}

	public double getOrientation() {
		return orientation;
	}

	public double getLastlatitude() {
		return lastlatitude;
	}

	public double getLastlongitude() {
		return lastlongitude;
	}
	

	/**
	 * Returns true if the GPS provider has just been disabled and this value
	 * has not yet been checked.
	 * 
	 * @return true if the GPS provider has been disabled since the last check
	 */
	public boolean CheckAndResetWarnGPSProviderDisabled() {
		// Reading clears the flag, so only the first caller after a disable sees true.
		boolean warn = warngpsproviderdisabled;
		warngpsproviderdisabled = false;
		return warn;
	}
	
	/**
	 * @return true if the {@link FenvelinLocationManager} manager has been
	 *         started with startifneeded
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Returns true if the current location is valid. location valid means that
	 * it is not -1 (initial value or value set because
	 * onProviderDisabled/invalidateLocation). For previous
	 * locations, please call isLastLocationValid()
	 */
	public boolean isLocationValid() {
		return latitude != -1;
	}

	/**
	 * Returns true if the previous location is valid. location valid means that
	 * it 's not -1 (initial value or value set because
	 * onProviderDisabled/invalidateLocation). lastlocation is not invalidated
	 * when the gps provider is disabled because it might be used be some calls
	 * to indicate where the user was last seen
	 */
	public boolean isLastLocationValid() {
		return lastlatitude != -1;
	}
	
	private void invalidateLocation() {
		latitude = -1;
		longitude = -1;
		accuracy = -1;
		speed = -1;
		altitude = -1;
		orientation = -1;
	}
	
	public void startifneeded(){
		// Only the first of several startifneeded calls requests updates; each must be matched by
		// one stopifneeded.
		if (this.usecount == 0) {
			Log.i("FenvelinLocationManager", "starting");
			start();
		}
		usecount++;
		Log.i("FenvelinLocationManager","usecount="+usecount);
	}
	
	private void start(){
		// Guards against registering this listener twice.
		if(!started){ // ça n'a probablement pas besoin d'être là.
				// Read only here, so changing coarse accuracy takes effect at the next start. A
				// network registration failure is logged and ignored; the GPS request is not
				// guarded.
				if (enableCoarseAccuracy) {
					try {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
					} catch (Exception e) {
						GLog.w("LocationManager","Warning: Network Provider is not available!");
					}
				}
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				started = true;
		}
	}
	
	public void stopifneeded() {
		// The count never drops below 0; calling at 0 calls stop again, which does nothing once
		// stopped.
		if(usecount > 0) {
			usecount--;
		}
		if (usecount == 0) {
			Log.i("FenvelinLocationManager", "stopping");
			stop();
		}
		Log.i("FenvelinLocationManager","usecount="+usecount);
	}

	private void stop() {
		if (started) {
			locationManager.removeUpdates(this);
			// Clears the current fix but keeps lastlatitude and lastlongitude.
			invalidateLocation();
			started = false;
		}
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		
		latitude = loc.getLatitude();
		// The last-seen copies survive invalidation, so callers can still show where the user was.
		lastlatitude = latitude;
		longitude = loc.getLongitude();
		lastlongitude = longitude;
		accuracy = loc.getAccuracy();
		// getBearing returns 0 when the location carries no bearing.
		orientation = loc.getBearing();
		// m/s to km/h
		speed = loc.getSpeed()*3.6;
		altitude = loc.getAltitude();
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the GPS provider affects state; disabling the network provider keeps the fix.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			warngpsproviderdisabled = true;
			invalidateLocation();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			warngpsproviderdisabled = false;
		}
	}
	

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// An unavailable GPS drops the current fix; a later AVAILABLE status does not restore it,
		// only the next onLocationChanged does.
		if ((status == LocationProvider.TEMPORARILY_UNAVAILABLE || status == LocationProvider.OUT_OF_SERVICE) && provider.equals(LocationManager.GPS_PROVIDER)) {
			invalidateLocation();
		}
	}
	
	/**
	 * Enable or disable coarse accuracy location fix using the network
	 * location provider
	 * 
	 * @param enabled
	 *            true to activate coarse location
	 */
	public void setCoarseAccuracyEnabled(Boolean enabled) {
		// A null argument throws NullPointerException when unboxed.
		enableCoarseAccuracy = enabled;
	}
	
	/**
	 * Returns true if coarse location fix is active or false if not. (see
	 * setCoarseAccuracyEnabled)
	 * 
	 * @return true if coarse location fix is active
	 */
	public boolean isCoarseAccuracyEnabled() {
		return enableCoarseAccuracy;
	}
}
