/*
 * Turns one reference point, chosen by the static referencelocationtype, into a GeoPoint in
 * microdegrees. Callers set the type and then call getReferenceLocation. The current and last
 * location types both read the location manager's last latitude and longitude. MAP_CENTER converts
 * the saved map pixel position and zoom back to latitude and longitude.
 */
package com.fenvelin.libs;

import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.maps.libs.CartoUtils;

/**
 * Provides the position retaining functions.
 */
public class ReferenceLocation 
{
	/**
	 * Current location.
	 */
	public final static int CURRENT_LOCATION = 0;

	/**
	 * Last known location.
	 */
	public final static int LAST_LOCATION = 1;
	
	/**
	 * Map center.
	 */
	public final static int MAP_CENTER = 2;
	
	public final static int UNDEFINED = -1;		 
	
	/**
	 * Global selector shared by all callers; it starts as UNDEFINED, and getReferenceLocation
	 * returns null for that value.
	 */
	public static int referencelocationtype = UNDEFINED;
	
	/**
	 * return the location determined by the referencelocationtype
	 * 
	 * @return the location, or null if the type is undefined
	 */
	public static GeoPoint getReferenceLocation()
	{
		GeoPoint position;
		if (referencelocationtype == CURRENT_LOCATION)
		{
			FenvelinLocationManager mglm = FenvelinLocationManager.getInstance();
			// Degrees are multiplied by 1e6 and truncated to int, e.g. 45.1234567 becomes
			// 45123456.
			position = new GeoPoint((int)(mglm.getLastlatitude() * 1e6) , (int)(mglm.getLastlongitude() * 1e6));
		}
		else if (referencelocationtype == LAST_LOCATION)
		{	
			FenvelinLocationManager mglm = FenvelinLocationManager.getInstance();
			position = new GeoPoint((int)(mglm.getLastlatitude() * 1e6) , (int)(mglm.getLastlongitude() * 1e6));
		}	
		else
		{
			position = referencelocationtype == MAP_CENTER ? getMapCenterLocation() : null;
		}
		return position;
	}	
	private static GeoPoint getMapCenterLocation()
	{
		SharedPreferences settings = FenvelinApplication.getPreferences();
		// x0 and y0 hold the saved map center in pixels, and z0 the zoom, stored as a float and
		// truncated here; with nothing saved, all three default to 0.
		int x0=settings.getInt("x0", 0);
		int y0=settings.getInt("y0", 0);
		int z0=(int)settings.getFloat("z0", 0);
		double[] pos = CartoUtils.PixelToLatLng(new int[]{x0,y0}, z0);
		return new GeoPoint((int)(pos[0]*1e6),(int)(pos[1]*1e6));
	}	
}
