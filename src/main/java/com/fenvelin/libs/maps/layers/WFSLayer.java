package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.markers.GMarker;

/**
 * Vector layer for WFS features; clears icon, title and description of created markers.
 */
public class WFSLayer extends VectorLayer {


	/**
	 * Resets icon, title and description so WFS features show no marker details.
	 */
	public void onMarkerCreate(GMarker marker){
		marker.setIcon(null);
		marker.setTitle("");
		marker.setDescription("");
	}
}
