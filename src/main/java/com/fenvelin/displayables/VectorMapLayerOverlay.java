package com.fenvelin.displayables;

import com.fenvelin.libs.maps.layers.VectorLayer;

/**
 * 	Overlay to draw a vector map on the screen.
 *
 */
public class VectorMapLayerOverlay extends VectorLayer implements ISortableOverlay, IHiddableOverlay {

	/**
	 * Always first in sort order; reports itself hidden and ignores visibility changes.
	 */
	@Override
	public int getOrder() { return 0; }

	@Override
	public boolean isVisible() { return false; }

	@Override
	public void setVisibility(boolean visible) { }
}
