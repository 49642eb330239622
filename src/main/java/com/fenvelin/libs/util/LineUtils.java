/*
 * Projects a point onto a segment in a local flat plane, then measures the true distance to that
 * closest point.
 */
package com.fenvelin.libs.util;

import com.fenvelin.parser.GeoPointer;

/**
 * Point to segment geometry on WGS84 points, in a local plane where a degree of longitude is
 * shortened by the cosine of the latitude (good for the short segments of a trail).
 */
public class LineUtils {

	/**
	 * The point of segment [a,b] closest to p.
	 */
	public static GeoPointer ClosestPointOnSegment(GeoPointer p, GeoPointer a, GeoPointer b) {
		// Every longitude is scaled by the cosine of p's latitude, so degrees on both axes match
		// in length.
		double k = Math.cos(Math.toRadians(p.getLatitude()));
		double ax = a.getLongitude() * k, ay = a.getLatitude();
		double bx = b.getLongitude() * k, by = b.getLatitude();
		double px = p.getLongitude() * k, py = p.getLatitude();
		double dx = bx - ax, dy = by - ay;
		double len2 = dx * dx + dy * dy;
		// t is the projection's position along the segment. A zero-length segment gives t = 0,
		// which is point a.
		double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
		// Clamping keeps the result within the segment. For a = (0, 0), b = (0, 1) and p at
		// latitude 1, longitude 0.5, t = 0.5 and the point returned is (0, 0.5).
		t = Math.max(0, Math.min(1, t));
		// The interpolation uses the unscaled coordinates.
		return new GeoPointer(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
				a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
	}

	/**
	 * Distance in meters from p to segment [a,b].
	 */
	public static double PointToSegmentDistance(GeoPointer p, GeoPointer a, GeoPointer b) {
		GeoPointer c = ClosestPointOnSegment(p, a, b);
		return GeoUtils.distanceBetween(p.getLatitude(), p.getLongitude(), c.getLatitude(), c.getLongitude());
	}
}
