/*
 * Holds the latest position fix and the values derived from it for the platform-specific location
 * managers, with -1 marking a value that has not been set. getInstance reads a stored device flag
 * and loads either the phone/tablet or the wearable implementation by reflection. Subclasses feed
 * fixes in through the protected fields and the two sliding-window helpers, and readers use the
 * getters and validity checks. Validity depends on the latitude and on the age of the last fix for
 * its provider. Orientation, start state, GPS status and the disabled-provider warning are static,
 * so all instances share them.
 */
package com.fenvelin.libs.managers;

import android.location.LocationManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.parser.GeoPointer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class AbstractLocationManager {
	
	protected static final int NB_LAST_GPS_POSITIONS = 5;
	protected static final int SIZE_BUFFER_AVG_SPEED = 20;

	protected static volatile AbstractLocationManager instance_for_app_context = null;
	
	protected static ProviderStatus gpsProviderStatus;
	protected double latitude = -1, longitude = -1;
	protected double lastlatitude = -1, lastlongitude = -1;
	protected long lastlocationtime = -1;
	protected long lastlocationtimeforprojectionalgorithm = -1;
	protected double accuracy = -1, speed = -1, altitude = -1;
	protected double correctedAltitude = Double.NaN, correctedGeoid = 0;
	/**
	 * Static, so invalidateLocation on any instance resets the orientation every instance reports.
	 */
	protected static double orientation = -1;
	protected String lastprovider = "";
	protected double oldOrientationLongitude = -1, oldOrientationLatitude = -1;
	protected static boolean started = false;
	/**
	 * Set elsewhere and read by the two Check methods below; the reset variant clears it so a
	 * warning is reported once.
	 */
	protected static boolean warngpsproviderdisabled = false;
	/**
	 * Filled from index 0 with no gaps and ordered oldest first, which lets
	 * getLastAcceptedGpsPositions stop at the first null.
	 */
	protected GeoPointer[] lastAcceptedGpsPositions = new GeoPointer[NB_LAST_GPS_POSITIONS];
	

	/**
	 * Parallel buffers of distance and time samples, kept as sliding windows through
	 * updateValuesTabAverageSpeed.
	 */
	protected Double[] tabDistancesAverageSpeed = new Double[SIZE_BUFFER_AVG_SPEED];
	protected Double[] tabTimeAverageSpeed = new Double[SIZE_BUFFER_AVG_SPEED];
	protected int cpt_buf_avg_speed = 0;
	protected long time_millis_avg_speed=0;
	protected double averageSpeed = -1;	

	/**
	 * Chooses the implementation from the "device.isAndroidWear" preference, which defaults to
	 * false, so a phone or tablet is assumed when it is absent.
	 */
	public static AbstractLocationManager getInstance(){
		boolean isAndroidWear = App.getPreferences().getBoolean("device.isAndroidWear", false);
		return isAndroidWear ? getInstanceForWearable() : getInstanceForPhoneAndTablet();
	}

	/**
	 * Reflection keeps this class free of any compile-time link to the concrete class, which must
	 * have a static no-argument getInstance because it is invoked with a null receiver. Any
	 * failure (class absent, method missing, failed cast) is swallowed and null is returned, so
	 * callers must handle null.
	 */
	public static AbstractLocationManager getInstanceForPhoneAndTablet(){
		AbstractLocationManager manager = null;
		try{
			Class clazz = Class.forName("com.fenvelin.libs.managers.FenvelinLocationManager");
			Method m = clazz.getDeclaredMethod("getInstance",(Class[])null);
			manager = (AbstractLocationManager)m.invoke(null,(Object[])null);
		}catch(Exception e){
		}
		return manager;
	}

	public static AbstractLocationManager getInstanceForWearable(){
		AbstractLocationManager manager = null;
		try{
			Class clazz = Class.forName("com.fenvelin.wearable.location.FenvelinWearableLocationManager");
			Method m = clazz.getDeclaredMethod("getInstance",(Class[])null);
			manager = (AbstractLocationManager)m.invoke(null,(Object[])null);
		}catch(Exception e){}
		return manager;
	}
	
	
	
	
	// ////////////////////////////////////////////////
	// GETTERS
	// ////////////////////////////////////////////////
	public double getLatitude() {
		return latitude;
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
	public double getCorrectedAltitude() {
		return correctedAltitude;
	}
	public double getCorrectedGeoid() {
		return correctedGeoid;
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
	 * Read-and-clear: a second call returns false until the flag is set again.
	 */
	public synchronized boolean CheckAndResetWarnGPSProviderDisabled(){
		boolean warn = warngpsproviderdisabled;
		warngpsproviderdisabled = false;
		return warn;
	}
	
	/**
	 * Reads the warning without clearing it, unlike the method above.
	 */
	public synchronized boolean CheckAndWarnGPSProviderDisabled(){
		boolean warn = warngpsproviderdisabled;
		return warn;
	}

	/**
	 * Builds a new list on each call from the leading non-null slots, oldest first, so it holds 0
	 * to 5 points.
	 */
	public ArrayList<GeoPointer> getLastAcceptedGpsPositions() {
		ArrayList<GeoPointer> vec = new ArrayList<GeoPointer>();
		for(int i=0;i<lastAcceptedGpsPositions.length;i++){
			if(lastAcceptedGpsPositions[i] != null){
				vec.add(lastAcceptedGpsPositions[i]);
			}else{
				break;
			}
		}
		return vec;
	}
	
	public boolean isLastGpsPositionsFull(){
		return getLastAcceptedGpsPositions().size() == NB_LAST_GPS_POSITIONS;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Needs both a set latitude and a recent enough fix; see isLastLocationUpToDate.
	 */
	public boolean isLocationValid(){
		if((latitude == -1))
			return false;
		else
			return isLastLocationUpToDate();
	}

	/**
	 * Checks if the last location received is recent enough (10 seconds for gps and fused providers, 5 minutes otherwise)
	 * @return true if the location is newer than the maximum age for its provider
	 */
	protected boolean isLastLocationUpToDate(){
		// Example: provider "gps" with the last fix 12 s ago gives age 12000, not below 10000, so
		// false; provider "network" 4 min ago gives 240000 below 300000, so true. With
		// lastlocationtime still -1 the age is huge and the result is false.
		Calendar c = Calendar.getInstance();
		long currenttime = c.getTimeInMillis();
		long maxage;
		if(lastprovider.equals(LocationManager.GPS_PROVIDER)){
			maxage = 10*1000;
		}else if(lastprovider.equals("fused")){
			maxage = 10*1000;
		}else{
			maxage = 5*60*1000;
		}
		long age = currenttime - lastlocationtime;
		return age < maxage;
	}

	/**
	 * Checks only lastlatitude, which invalidateLocation leaves alone, so this can stay true after
	 * the current fix is invalidated.
	 */
	public boolean isLastLocationValid(){
		if((lastlatitude == -1))
			return false;
		else
			return true;
	}


	/**
	 * Leaves the last-position fields, lastlocationtime and the GPS history untouched.
	 */
	protected void invalidateLocation(){
		latitude = -1;
		longitude = -1;
		accuracy = -1;
		speed = -1;
		altitude = -1;
		orientation = -1;
	}

	/**
	 * Sets the use count to 0 before delegating, so the subclass's start-if-needed decision sees
	 * no current users.
	 */
	public synchronized void forceStart(){
		setUseCount(0);
		startifneeded();
	}

	/**
	 * Sets the use count to 1 before delegating, so the subclass's stop-if-needed decision sees a
	 * single remaining user.
	 */
	public synchronized void forceStop(){
		setUseCount(1);
		stopifneeded();
	}

	/**
	 * Saves the lat-lon of an accepted gps position
	 * @param latitude
	 * @param longitude
	 */
	protected void updateLastAcceptedGpsPositions(double latitude, double longitude){
		// Appends into the first empty slot; once all 5 are full it shifts left to drop the
		// oldest. Example: [p1..p5] plus p6 gives [p2..p6].
		for(int i=0;i<NB_LAST_GPS_POSITIONS;i++){
			if(lastAcceptedGpsPositions[i] == null){
				lastAcceptedGpsPositions[i] = new GeoPointer(latitude, longitude);
				return;
			}
		}
		for(int i=0;i<NB_LAST_GPS_POSITIONS-1;i++){
			lastAcceptedGpsPositions[i] = lastAcceptedGpsPositions[i+1];
		}
		lastAcceptedGpsPositions[NB_LAST_GPS_POSITIONS-1] = new GeoPointer(latitude, longitude);
	}

	/**
	 * Same sliding window for any buffer; tab must have at least SIZE_BUFFER_AVG_SPEED slots, or a
	 * full shorter array throws ArrayIndexOutOfBoundsException.
	 */
	protected void updateValuesTabAverageSpeed(Object[] tab, Object newValue){
		for(int i=0;i<SIZE_BUFFER_AVG_SPEED;i++){
			if(tab[i] == null){
				tab[i] = newValue;
				return;
			}
		}
		for(int i=0;i<SIZE_BUFFER_AVG_SPEED-1;i++){
			tab[i] = tab[i+1];
		}
		tab[SIZE_BUFFER_AVG_SPEED-1] = newValue;
	}


	/**
	 * Returns NaN when no average has been stored yet (-1) or the current fix is invalid or stale.
	 */
	public Double getAverageSpeed() {
		if (averageSpeed != -1 && isLocationValid())
			return averageSpeed;
		else
			return Double.NaN;
	}

	/**
	 * Lifecycle and provider hooks each platform implementation supplies; forceStart and forceStop
	 * rely on the use-count pair.
	 */
	protected abstract void start();
	protected abstract void stop();
	public abstract void startifneeded();
	public abstract void stopifneeded();
	public abstract int getUseCount();
	protected abstract void setUseCount(int useCount);
	public abstract boolean isNetworkProviderEnabled();
	public abstract void setNetworkProviderEnabled(boolean enabled);
	public abstract ProviderStatus getGPSProviderStatus();

	/**
	 * Tri-state so a provider whose state is not yet known differs from one that is disabled.
	 */
	public enum ProviderStatus{
		UNKNOWN, ENABLED, DISABLED
	}

}
