/*
 * Keeps a sliding window of the last five locations, a flag for each one, and an origin point, in
 * order to judge recent movement. getTendancy passes the window, in order, to
 * RoadBookAlgorithm.GetDirectionAngle to get a heading. isSlowMovement checks whether the points
 * move steadily away from the origin. flushLocations clears the window, the flags and the origin
 * together.
 */
package com.fenvelin.libs;

import android.location.Location;

import com.fenvelin.algorithm.RoadBookAlgorithm;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GeoPointer;

import java.util.ArrayList;
import java.util.HashMap;

public class SmallMovementDetector {

	
	private Location mOrigin;
	private ArrayList<Location> mCachedLocations = new ArrayList<Location>();
	/**
	 * Flag given with each cached location, keyed by the Location object itself, and removed
	 * together with its location when the window slides.
	 */
	private HashMap<Location,Boolean> mDtms ;
	
	public SmallMovementDetector() {
		mDtms = new HashMap<Location, Boolean>();
	}
	
	public void setOrigin(Location l) {
		mOrigin = l;
	}
	
	public Location getOrigin() {
		return mOrigin;
	}
	
	public void cacheLocation(Location l, boolean dtm) {
		// With five already held, the oldest is dropped before adding, so the window never holds
		// more than five.
		if (mCachedLocations.size()>4 ){ // we keep only the last 5 locations
			mDtms.remove(mCachedLocations.get(0));
			mCachedLocations.remove(mCachedLocations.get(0));
		}
		mCachedLocations.add(l);
		mDtms.put(l, new Boolean(dtm));
	}
	
	public float getTendancy() {
		ArrayList<GeoPointer> gps = new ArrayList<GeoPointer>();
		
		for (Location l : mCachedLocations) {
			GeoPointer gp = new GeoPointer(l.getLatitude(), l.getLongitude());
			gps.add(gp);
		}
		
		Double result = RoadBookAlgorithm.GetDirectionAngle(gps);
		
		if (result == null) {
			// NaN when the algorithm returns null.
			return Float.NaN;
		} else {
			return (float)(double)result;
		}
		
	}
	
	public void flushLocations(){
		mCachedLocations.clear();
		mDtms.clear();
		mOrigin=null;
	}
	
	/**
	 * Returns true if locations have a very small movement
	 * TODO : handle case where resting point has 0 coordinates 
	 */
	public boolean isSlowMovement(){
		ArrayList<Double> numbers = new ArrayList<Double>();
		
		for (Location l : mCachedLocations){
			// Needs an origin set through setOrigin first, since mOrigin is dereferenced for every
			// point.
			double distance = GeoUtils.distanceBetween(mOrigin.getLatitude(), mOrigin.getLongitude(), l.getLatitude(), l.getLongitude());
			numbers.add(distance);
		}
		
		double lastDistance = 0;
		
		for (Double d : numbers){
			double number = d.doubleValue();
			// Check if distances increase with each point
			if (number < lastDistance){
				return false;
			}
			lastDistance = number;
		}
		
		// Then distance of last point should be > 10 meters
		 if (lastDistance > 10 && mCachedLocations.size() > 3){
			return true;
		}
		 
		return false;
	}
	
	public boolean getDTMStatus(Location l) {
		// The location must still be in the window, because a missing key yields null and unboxing
		// it throws.
		return mDtms.get(l);
		
	}
	
	public ArrayList<Location> getCachedLocations() {
		// Returns the live list, so changes made by the caller change the window itself.
		return mCachedLocations;
		
	}
	
	
}
