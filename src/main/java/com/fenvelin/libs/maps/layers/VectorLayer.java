/*
 * Keeps a list of vector objects plus a map-side overlay created by the map's overlay factory, and
 * keeps the two in step. Adding an object makes this layer its parent and attaches it to the
 * overlay's map when there is one. Detaching clears all objects and drops the overlay, while
 * moving to another map detaches first and then re-adds the objects.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;

public class VectorLayer implements IdentifiableOverlay {

	protected String mName;
	private GVectorOverlay mOverlay;
	private int mZIndex = 500;
	ArrayList<GVectorObject> mMarkers = new ArrayList<GVectorObject>();

	@Override
	public void setName(String name) {
		mName = name;

	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setZIndex(int zIndex) {
		mZIndex = zIndex;
		if (mOverlay != null) {
			mOverlay.setZIndex(zIndex);
		}
	}

	@Override
	public int getZIndex() {
		return mZIndex;
	}

	@Override
	public Object getNative() {
		return mOverlay;
	}

	@Deprecated
	public final ArrayList<GVectorObject> getMarkers() {
		// Returns the live list, so anything added through it skips the parent and map setup.
		return mMarkers;
	}

	public final void setMarkers(ArrayList<GVectorObject> markers) {
		this.clearMarkers();
		// The old objects are first removed and orphaned; the new list is then adopted as is,
		// without setting parents or maps.
		mMarkers = markers;
	}

	public final GMarker[] getMarkersArray() {
		GMarker[] markers = new GMarker[mMarkers.size()];
		// Every element must be a GMarker, otherwise toArray throws ArrayStoreException.
		return mMarkers.toArray(markers);
	}

	public final void addMarker(GVectorObject marker) {
		mMarkers.add(marker);
		marker.setParent(this);
		GLog.d("MARKER", "add MARKER to LOCATION LAYER");
		if (mOverlay != null && mOverlay.getMap()!=null) {
			marker.setMap(mOverlay.getMap());
		}
	}

	public final void removeMarker(GVectorObject marker) {
		mMarkers.remove(marker);
		marker.setParent(null);
		marker.remove();
		GLog.d("MARKER", "remove MARKER to LOCATION LAYER");
	}

	/**
	 * Unlike the one-argument form, this keeps the parent link, and the object stays on its map
	 * unless purge is true.
	 */
	public final void removeMarker(GVectorObject marker, boolean purge) {
		mMarkers.remove(marker);
		if(purge) {
			marker.remove();
		}
	}

	public final void clearMarkers() {
		// The loop terminates because each removeMarker call takes the element at index 0 out of
		// the list.
		while(mMarkers.size()>0){
			this.removeMarker(mMarkers.get(0));
		}
	}

	public final void setMap(GMap map) {

		if (map == null) {
			if (mOverlay != null) {
				this.clearMarkers();
				mOverlay.remove();

				mOverlay = null;
			}
		}
		else if (mOverlay == null || map != mOverlay.getMap()) { //The overlay does not exist yet or is attached to another map.
			if (mOverlay == null || map == mOverlay.getMap()) { //No overlay yet: create it on the given map.

				mOverlay = map.getOverlayFactory().newVectorOverlay(this);
				mOverlay.setMap(map);
			} else {
				// Detaching clears the markers, so they are added again on the new map.
				ArrayList<GVectorObject> markers = new ArrayList<GVectorObject>(mMarkers);
				// The copy has to be taken before this call, because it empties mMarkers and
				// removes each object. The next call then builds a fresh overlay because mOverlay
				// is null.
				setMap(null);
				setMap(map);
				for (GVectorObject marker : markers)
					addMarker(marker);
			}
		}
	}



	public final GMap getMap() {
		return mOverlay == null ? null : mOverlay.getMap();
	}

	public void remove(){
		this.setMap(null);
	}
}
