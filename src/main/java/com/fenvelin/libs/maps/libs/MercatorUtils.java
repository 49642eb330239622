/*
 * Converts between latitude/longitude degrees, spherical Mercator meters on a 6378137 m sphere and
 * tile indices, and projects a point by distance and heading.
 */
package com.fenvelin.libs.maps.libs;

import com.fenvelin.libs.maps.GLatLng;

public class MercatorUtils {
    private static double EARTH_RADIUS = 6371000;	//Meters

    public static double[] GoogleCoordinatesToLatLng(int[] xy)
    {
        // Half the equator, about 20037508.34 meters; an mx equal to this gives longitude 180.
        final double originShift = 2 * Math.PI * 6378137 / 2.0;
        double mx = xy[0];
        double my = xy[1];

        //convert to WGS84
        double lng = (mx / originShift) * 180.0;
        double lat = (my / originShift) * 180.0;

        // Inverse Mercator: the y value in degrees is mapped back through 2*atan(exp)-pi/2.
        lat = 180/Math.PI * (2 * Math.atan( Math.exp( lat * Math.PI / 180.0)) - Math.PI / 2.0);

        return new double[] {lat, lng};

    }

    /**
     * Clamps value into the range; if min exceeds max, max wins.
     */
    private static double bound(double value, double opt_min, double opt_max) {
        return Math.min(Math.max(value, opt_min), opt_max);
    }

    public static double longitudeFromTile(int tileX, int zoom) {
        // tileX 0 gives -180 and tileX 2^zoom gives 180; pow returns a double, so the division is
        // not integer division.
        return tileX / Math.pow(2, zoom) * 360 - 180;
    }

    public static double latitudeFromTile(int tileY, int zoom) {
        double n = Math.PI - (2 * Math.PI * tileY) / Math.pow(2, zoom);
        // Inverse Gudermannian via sinh: tileY 0 gives n = pi and about 85.0511 degrees, the top
        // edge.
        return 180 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
    }

    public static int getMercatorY(double lat) {
        final double mercator_lat = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);

        final double offset = java.lang.Math.PI * 2 * 6378137 / 2.0;
        // Casting to int drops the fractional meters.
        return (int) (mercator_lat * offset / 180);
    }

    public static int getMercatorX(double lon) {
        final double offset = java.lang.Math.PI * 2 * 6378137 / 2.0;
        return (int) (lon * offset / 180);
    }

    public static double getLatitude(int y) {
        double offset = java.lang.Math.PI * 2 * 6378137 / 2.0;
        double n = y / offset * 180;

        return (180 / Math.PI) * (2 * Math.atan( Math.exp( (n) * Math.PI / 180)) - (Math.PI / 2));
    }

    public static double getLongitude(int x) {
        double offset = java.lang.Math.PI * 2 * 6378137 / 2.0;
        return x / offset * 180;
    }

    public static GLatLng computeOffset(GLatLng from, double distance,
                                        double heading) {
        // Angular distance in radians, using the 6371000 m mean radius rather than the 6378137 m
        // used by the other methods.
        distance /= EARTH_RADIUS;
        heading = StrictMath.toRadians(heading);

        double fromLat = StrictMath.toRadians(from.getLatitude());
        double fromLng = StrictMath.toRadians(from.getLongitude());
        double cosDistance = Math.cos(distance);
        double sinDistance = StrictMath.sin(distance);
        double sinFromLat = StrictMath.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);
        double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
        double dLng = Math.atan2(sinDistance * cosFromLat * StrictMath.sin(heading),
                cosDistance - sinFromLat * sinLat);
        // Longitude is fromLng plus dLng without wrapping, so it can pass ±180.
        return new GLatLng(StrictMath.toDegrees(Math.asin(sinLat)),
                StrictMath.toDegrees(fromLng + dLng));
    }

}
