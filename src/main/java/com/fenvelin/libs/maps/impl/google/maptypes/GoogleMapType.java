/*
 * Represents four fixed Google map kinds as shared instances, each carrying an integer code that
 * getGoogleType returns. Both constructors are private and the class is final, so no other
 * instances can be made outside this class. Tile loading always throws and both zoom bounds report
 * -1, so callers must not use these objects as tile sources.
 */
package com.fenvelin.libs.maps.impl.google.maptypes;

import com.fenvelin.libs.maps.maptypes.BaseMapType;

public final class GoogleMapType extends BaseMapType {

	// map type value constants
	private static final int MAP_ROADMAP = 1;
	private static final int MAP_SATELLITE = 2;
	private static final int MAP_HYBRID = 3;
	private static final int MAP_TERRAIN = 4;
	
	// Global instances
	public static final GoogleMapType ROADMAP = new GoogleMapType(MAP_ROADMAP);
	public static final GoogleMapType SATELLITE = new GoogleMapType(MAP_SATELLITE);
	public static final GoogleMapType HYBRID = new GoogleMapType(MAP_HYBRID);
	public static final GoogleMapType TERRAIN = new GoogleMapType(MAP_TERRAIN);
	
	private int mMapType;
	
	private GoogleMapType() {
		
	}
	
	private GoogleMapType(int mapType) {
		mMapType = mapType;
	}

	@Override
	public byte[] tileLoad(int x, int y, int zoom) {
		// Any tile request fails here, so callers must read getGoogleType instead of loading
		// tiles.
		throw new IllegalStateException("This Map Type is a DUMMY representation of the ROADMAP Google Map.");
	}
	
	public int getGoogleType() {
		return mMapType;
	}
	
	@Override
	public double getMinZoomLevel() {
		return -1.0f;
	}

	@Override
	public double getMaxZoomLevel() {
		return -1.0f;
	}

}
