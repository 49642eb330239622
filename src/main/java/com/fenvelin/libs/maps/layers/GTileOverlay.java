/*
 * Tile overlay that attaches to a map, detaches, and clears cached tiles.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;

public interface GTileOverlay extends IdentifiableOverlay {

	public void setMap(GMap map);
	public void remove();
	public GMap getMap();
	public void clearTileCache();	
}
