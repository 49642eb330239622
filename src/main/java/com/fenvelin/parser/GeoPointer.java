/*
 * Stores a position in degrees as doubles and converts it to rounded micro-degrees on demand.
 * Elevation and time start empty and are filled by GPXHandlerImpl for trkpt and rtept.
 */
package com.fenvelin.parser;

import java.io.Serializable;

/**
 * A point of a trail: latitude and longitude in degrees (also readable as micro-degrees), with the
 * elevation and time read from the GPX file when present.
 */
public class GeoPointer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Elevation of a point without one; -9999 and below means no elevation data. */
	public static final double NO_ELEVATION = -9999d;

	private double latitude;
	private double longitude;
	private double elevation = NO_ELEVATION;
	private String time = "";

	/** Coordinates in degrees. */
	public GeoPointer(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Coordinates in micro-degrees: 50500000 is 50.5 degrees. */
	public GeoPointer(int latitudeE6, int longitudeE6) {
		this(latitudeE6 / 1E6, longitudeE6 / 1E6);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLatitudeE6() {
		// Rounds rather than truncates: 45.1234567 gives 45123457.
		return (int) Math.round(latitude * 1E6);
	}

	public int getLongitudeE6() {
		return (int) Math.round(longitude * 1E6);
	}

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	/** The GPX time text of the point, "" when it has none. */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPointer))
			return false;
		GeoPointer gp = (GeoPointer) o;
		// Equality and hashCode use only latitude and longitude, so points at the same place with
		// different elevation or time are equal.
		return gp.latitude == latitude && gp.longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		// Gives "lat,lon" in degrees, for example "50.5,4.25".
		return latitude + "," + longitude;
	}
}
