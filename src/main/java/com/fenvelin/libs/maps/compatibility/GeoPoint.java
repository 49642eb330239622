/*
 * Point type that adds only constructors forwarding to GLatLng, in degree or E6 integer form, with
 * or without altitude, plus a shared marker point.
 */
package com.fenvelin.libs.maps.compatibility;

import com.fenvelin.libs.maps.GLatLng;

public class GeoPoint extends GLatLng {
	
	/**
	 * The integer literals select the E6 constructor with altitude. The field is public and not
	 * final.
	 */
	public static GeoPoint MAP_CENTER = new GeoPoint(-1, -1, -1);

	public GeoPoint(double latitude, double longitude) {
		super(latitude, longitude);
	}
	
	public GeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
	
	public GeoPoint(double latitude, double longitude, int altitude) {
		super(latitude, longitude, altitude);
	}
	
	public GeoPoint(int latitudeE6, int longitudeE6, int altitude) {
		super(latitudeE6, longitudeE6, altitude);
	}

}
