package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.libs.FenvelinTileProvider;

/**
 * Tile layer that creates and owns its native overlay when attached to a map.
 */
public abstract class TileLayer implements IdentifiableOverlay, FenvelinTileProvider {

	protected String mName;
	private GTileOverlay mOverlay;
	/**
	 * Default z-index 50 sits below the vector layer default of 500.
	 */
	private int mZIndex = 50;

	@Override
	public final Object getNative() {
		return mOverlay;
	}

	@Override
	public final void setZIndex(int zIndex) {
		// The value is kept even while detached so it is applied when the overlay is created.
		mZIndex = zIndex;
		if (mOverlay != null) {
			mOverlay.setZIndex(zIndex);
		}
	}

	@Override
	public final int getZIndex() {
		return mZIndex;
	}

	@Override
	public void setName(String name) {
		mName = name;

	}

	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Passing null detaches and drops the overlay; passing the current map does nothing.
	 */
	public final void setMap(GMap map) {
		if (map == null) {
			if (mOverlay != null) {
				mOverlay.remove();
				mOverlay.setMap(null);
				mOverlay = null;
			}
		}
		else if (mOverlay == null || map != mOverlay.getMap()) { //The overlay does not exist yet or is attached to another map.

			// The second test is always false here, so only a missing overlay takes this branch.
			if (mOverlay == null || map == mOverlay.getMap()) { //No overlay yet: create it on the given map.
				mOverlay = map.getOverlayFactory().newTileOverlay(this);
				mOverlay.setMap(map);
				mOverlay.setZIndex(mZIndex);
			} else {
				//Detach from the old map, then attach to the new one
				setMap(null);
				setMap(map);
			}
		}
	}

	public final GMap getMap() {
		return mOverlay == null ? null : mOverlay.getMap();
	}

	public final void clearTileCache() {
		if (mOverlay != null) {
			mOverlay.clearTileCache();
		}
	}
}
