/*
 * Each call either fetches the FenvelinMapType for a layer through OSM.getFenvelinMapObject or
 * passes straight to OSM's zoom, resolution and server-readiness helpers. Callers therefore need
 * only a layer id, not a map type instance.
 */
package com.fenvelin.libs.maps.compatibility;

import com.fenvelin.libs.maps.Bounds;

/**
 * Static front over OSM and FenvelinMapType that works by layer id.
 */
public class MaptilesProvider {

	public static double getResolutionForZoomLevel(int zoom) {
		return OSM.getResolutionForZoomLevel(zoom);
	}


	/**
	 * Always takes the download path, so the bytes come directly from the tile URL, bypassing the
	 * cache and placeholders. Any failure gives null.
	 */
	public static byte[] tileLoad(int layer, int tx, int ty, int z, boolean alwayskeep) {
		byte[] data = null;
		data = OSM.getFenvelinMapObject(layer).tileLoad(tx, ty, z, alwayskeep, true/*fordownload*/);
		return data;
	}

	public static boolean checkServerReady() {
		return OSM.checkServerReady();
	}

	public static boolean tileSave(byte[] dat, int layer, int tx, int ty, int z, boolean redownload, boolean alwayskeep) {
		OSM.getFenvelinMapObject(layer);
		return FenvelinMapType.tileSave(dat, layer, tx, ty, z, redownload, alwayskeep);
	}


	/**
	 * recreatedatabaseentry has an effect only when the has_cache_limit setting is on.
	 */
	public static boolean tileExists(int layer, int tx, int ty, int z, boolean recreatedatabaseentry) {
		FenvelinMapType fenvelinMapType = OSM.getFenvelinMapObject(layer);
		return fenvelinMapType.tileExists(tx, ty, z, recreatedatabaseentry);
	}

	public static int getZoomLevelForBBOX(Bounds bbox, int screenwidth, int screenheight) {
		return OSM.getZoomLevelForBBOX(bbox, screenwidth, screenheight);
	}

	public static int getMaximumZoom() {
		return OSM.getMaximumZoom();
	}
	
	public static int getMinimumZoom() {
		return OSM.getMinimumZoom();
	}


}
