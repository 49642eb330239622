/*
 * Vector overlay that attaches to a map, detaches, and reports its map.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;

public interface GVectorOverlay extends IdentifiableOverlay {

	public void setMap(GMap map);
	public void remove();
	public GMap getMap();
}
