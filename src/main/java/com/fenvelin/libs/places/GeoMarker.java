package com.fenvelin.libs.places;

/**
 * Generic interface for all marker displayable on the map
 * This is NOT an overlay
 */
public interface GeoMarker {
	public Double getLatitude();

	public Double getLongitude();

	public String getName(String language);

	public String getType();

	public String getURL();

	public String getDescription(String language);

	public String getID();

	public String getName();

	public String getDescription();

	public String getTitle();

	public String getSubtitle();

}
