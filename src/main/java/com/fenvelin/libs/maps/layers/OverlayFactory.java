/*
 * Creates the map-side overlay for a tile or vector layer; layers obtain it from their map.
 */
package com.fenvelin.libs.maps.layers;

public interface OverlayFactory {

	public GTileOverlay 	newTileOverlay(TileLayer layer);
	public GVectorOverlay 	newVectorOverlay(VectorLayer layer);
}
