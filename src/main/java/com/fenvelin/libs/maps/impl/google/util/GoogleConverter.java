/*
 * Converts between this library's GLatLng and BBOX types and the Google Maps LatLng and
 * LatLngBounds classes. BBOX x values are longitudes and y values are latitudes, so xmin/ymin form
 * the south-west corner and xmax/ymax the north-east corner.
 */
package com.fenvelin.libs.maps.impl.google.util;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GoogleConverter {

	public static LatLng LatLngFromGLatLng(
			GLatLng pos) {
		return new LatLng(pos.getLatitude(), pos.getLongitude());
	}
	
	public static GLatLng GLatLngFromLatLng(
			LatLng pos) {
		return new GLatLng(pos.latitude, pos.longitude);
	}	
	
	public static LatLngBounds LatLngBoundsFromBBOX(BBOX bbox) {
		LatLng southWest = new LatLng(bbox.ymin, bbox.xmin);
		LatLng northEast = new LatLng(bbox.ymax, bbox.xmax);
		return new LatLngBounds(southWest, northEast);
	}
	
	public static BBOX BBOXFromLatLngBounds(LatLngBounds bounds) {
		LatLng southWest = bounds.southwest;
		LatLng northEast = bounds.northeast;
		double xmin 	= southWest.longitude;
		double xmax 	= northEast.longitude;
		double ymin 	= southWest.latitude;
		double ymax 	= northEast.latitude;
		// The BBOX constructor takes the x range before the y range: (xmin, xmax, ymin, ymax).
		return new BBOX(xmin, xmax, ymin, ymax);
	}
}
