/*
 * Presents one stored flag as a GeoMarker, with public fields that FlagsManager.getFlags fills.
 * The getters that take a language ignore it, the title is the name, and the subtitle is the
 * description.
 */
package com.fenvelin.libs.tagpoint;

import com.fenvelin.libs.places.GeoMarker;

public class FlagPoint implements GeoMarker{
	public String detailsURL="";
	public String name="";
	public String desc="";
	public String type="";
	public Double lat = 0.0;
	public Double lng = 0.0;
	public String url="";
	/**
	 * Stays -1 until loaded from the database; getID returns it as text, so 12 becomes "12".
	 */
	public int flagid=-1;
	
	@Override
	public Double getLatitude() {
		return lat;
	}
	
	@Override
	public Double getLongitude() {
		return lng;
	}
	
	@Override
	public String getType() {
		return type;
	}


	@Override
	public String getName(String language) {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns detailsURL, not the url field that getFlags fills.
	 */
	@Override
	public String getURL() {
		return detailsURL;
	}

	@Override
	public String getDescription(String language) {
		return getDescription();
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public String getID() {
		return ""+flagid;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		return getDescription();
	}

}
