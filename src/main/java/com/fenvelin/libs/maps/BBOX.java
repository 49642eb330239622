/*
 * A serializable geographic box with public corner fields. It is built from four values or parsed
 * from a comma string through Bounds.parseValues. It answers point containment and its spherical
 * area.
 */
package com.fenvelin.libs.maps;

import java.io.Serializable;

/**
 * Geographic bounding box in degrees (WGS84): x is the longitude and y the latitude, so
 * (xmin, ymin) is the south-west corner and (xmax, ymax) the north-east corner.
 */
public class BBOX implements Serializable {
	/**
	 * A fixed id keeps boxes serialized earlier readable after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public double xmin;
	public double xmax;
	public double ymin;
	public double ymax;

	/**
	 * The argument order is xmin, xmax, ymin, ymax (not min corner then max corner).
	 */
	public BBOX(double xmin, double xmax, double ymin, double ymax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
	}

	/**
	 * Parses "xmin,ymin,xmax,ymax" (the WMS BBOX order: west, south, east, north).
	 * @return the box, or null when the string is null or does not hold four numbers
	 */
	public static BBOX parseBBOX(String s) {
		double[] v = Bounds.parseValues(s);
		// Reorders the parsed values, so "1,2,3,4" gives xmin 1, ymin 2, xmax 3, ymax 4.
		return v == null ? null : new BBOX(v[0], v[2], v[1], v[3]);
	}

	/**
	 * Borders count as inside.
	 */
	public boolean contains(GLatLng point) {
		// There is no wrap across longitude 180, so a box with xmin > xmax contains no point.
		return point != null && point.getLongitude() >= xmin && point.getLongitude() <= xmax
				&& point.getLatitude() >= ymin && point.getLatitude() <= ymax;
	}

	/**
	 * Area on the sphere (R = 6371 km) between the two parallels and the two meridians, in km².
	 */
	public double getAreaKm2() {
		double r = 6371.0;
		// R² · Δλ · |sin φmax − sin φmin|. A 1° × 1° box at the equator gives 6371² × 0.017453 ×
		// 0.017452 ≈ 12364 km². Only the latitude term is made absolute, so xmax < xmin gives a
		// negative area.
		return r * r * Math.toRadians(xmax - xmin)
				* Math.abs(Math.sin(Math.toRadians(ymax)) - Math.sin(Math.toRadians(ymin)));
	}
}
