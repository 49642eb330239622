/*
 * A mutable degree rectangle. It is built from four values or parsed from "west,south,east,north".
 * It tests points with a 40 m margin, and it tests other rectangles for overlap or full inclusion.
 * Its parseValues also backs BBOX.parseBBOX.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.parser.GeoPointer;

/**
 * Rectangle in degrees used for tiles and vector queries: x is the longitude and y the latitude,
 * so (xmin, ymin) is the south-west corner and (xmax, ymax) the north-east corner.
 */
public class Bounds {

	public double xmin;
	public double xmax;
	public double ymin;
	public double ymax;

	/**
	 * The argument order is xmin, xmax, ymin, ymax, as for BBOX.
	 */
	public Bounds(double xmin, double xmax, double ymin, double ymax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
	}

	/**
	 * Parses "xmin,ymin,xmax,ymax" (west, south, east, north). The values are taken as given, so a
	 * string whose minimum exceeds its maximum yields a box that contains nothing.
	 * @return the bounds, or null when the string does not hold four numbers
	 */
	public static Bounds parseBBOX(String s) {
		double[] v = parseValues(s);
		return v == null ? null : new Bounds(v[0], v[2], v[1], v[3]);
	}

	/**
	 * Package-private so that BBOX shares the same parsing. split drops trailing empty strings, so
	 * "1,2,3,4," still parses. "1,,3,4" fails on the empty value and gives null, as does "1,2,3".
	 */
	static double[] parseValues(String s) {
		if (s == null) return null;
		String[] parts = s.split(",");
		if (parts.length != 4) return null;
		double[] v = new double[4];
		try {
			for (int i = 0; i < 4; i++) v[i] = Double.parseDouble(parts[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return v;
	}

	/**
	 * Borders count as inside, and so does a point less than 40 m outside them: a position that
	 * near a trail's box may be on the trail (ProjectionUtils counts up to 40 m as on it).
	 */
	public boolean contains(GeoPointer point) {
		if (point == null) return false;
		// 111320 m is about one degree of latitude, so dy ≈ 0.000359°. dx grows as
		// 1/cos(latitude): at 60° it is about 0.000719°, and near a pole it becomes very large.
		double dy = 40 / 111320d, dx = dy / Math.cos(Math.toRadians(point.getLatitude()));
		return point.getLongitude() >= xmin - dx && point.getLongitude() <= xmax + dx
				&& point.getLatitude() >= ymin - dy && point.getLatitude() <= ymax + dy;
	}

	/**
	 * @param partially false: true only when the other bounds lie wholly inside these ones;
	 *                  true: true as soon as the two overlap (touching borders count)
	 */
	public boolean contains(Bounds other, boolean partially) {
		if (other == null) return false;
		if (partially) {
			// The boxes overlap when neither lies wholly to one side of the other on either axis.
			// Equal edges pass.
			return other.xmin <= xmax && other.xmax >= xmin && other.ymin <= ymax && other.ymax >= ymin;
		}
		// Every edge of other must lie on or within these edges, so a box contains itself.
		return other.xmin >= xmin && other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
	}
}
