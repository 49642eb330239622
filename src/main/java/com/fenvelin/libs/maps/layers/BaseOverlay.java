/*
 * Common overlay contract: the wrapped native object and a stacking-order value.
 */
package com.fenvelin.libs.maps.layers;

public interface BaseOverlay {

	Object getNative();
	int getZIndex();
	void setZIndex(int zIndex);
}
