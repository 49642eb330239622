/*
 * Converts between latitude/longitude pairs in degrees and pixel coordinates at a zoom level,
 * passing through GeoUnit integer units and the MerCyl instance for that zoom.
 */
package com.fenvelin.libs.maps.libs;

import android.graphics.Point;

/**
 * Calculates the correspondence between Mercator pixel coords and EPSG4326 latlngs.
 */
public class CartoUtils {

    /**
     * Expects latlng as [lat, lon]; each degree value is rounded to a whole GeoUnit (45/2^29
     * degrees) before projection.
     */
    public static int[] LatLngToPixel(double[] latlng, int zoomlevel){
		MerCyl mercyl = MerCyl.getInstance(zoomlevel);
		GeoUnit geounit = new GeoUnit();
		geounit.setLonDeg(latlng[1]);
		geounit.setLatDeg(latlng[0]);
		Point point = mercyl.GeoPix(geounit);
		int[] pixel = {point.x, point.y};
		return pixel;
    }

    /**
     * Returns [lat, lon] in degrees, the same order LatLngToPixel takes.
     */
    public static double[] PixelToLatLng(int[] pixel, int zoomlevel){
		MerCyl mercyl = MerCyl.getInstance(zoomlevel);
		Point point = new Point(pixel[0],pixel[1]);
		GeoUnit geounit = mercyl.PixGeo(point);
		double lat = geounit.getLatDeg();
		double lon = geounit.getLonDeg();
		double[] latlng = {lat, lon};
		return latlng;
    }
}
