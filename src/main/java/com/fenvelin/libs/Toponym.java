/*
 * Plain holder for one geocoding result, with no logic. Fields start as a null name, zero
 * coordinates, no box and importance -1 until a parser sets them.
 */
package com.fenvelin.libs;

import com.fenvelin.libs.maps.BBOX;

/**
 * A place found by Localizer: its name, its point, an optional bounding box and the importance
 * given by the geocoder (-1 when unknown; lists are sorted on it).
 */
public class Toponym {
	private String name;
	private double latitude;
	private double longitude;
	private BBOX bbox = null;
	/**
	 * Stays -1 unless the geocoder supplies a value, so places without one all share -1 when
	 * sorted.
	 */
	private int importance = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public BBOX getBbox() {
		return bbox;
	}

	public void setBbox(BBOX bbox) {
		this.bbox = bbox;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}
}
