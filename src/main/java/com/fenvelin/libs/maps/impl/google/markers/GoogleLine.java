/*
 * Draws a line with a border by placing two Google Maps polylines over the same points. The main
 * stroke sits at the stored z-index, and a wider outline polyline sits one level below it, so the
 * outline shows as an edge on both sides. setMap builds both natives from the stored fields,
 * registers this wrapper in the map's marker collection and uses the main polyline's id as the
 * unique id; passing null removes them again. Setters store their value and forward it to the
 * relevant native once attached. A representative marker can be linked and is placed on the line's
 * map if it has no map of its own.
 */
package com.fenvelin.libs.maps.impl.google.markers;

import android.graphics.Color;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.impl.google.util.GoogleConverter;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleLine implements GLine {

	/**
	 * Empty until attach, then the main polyline's id. The outline polyline's id is never exposed.
	 */
	private String mUniqueID = "";

	private GMap mMap;
	private GMarker mRepresentativeMarker;
	private Polyline mNative = null;
	private Polyline mOutlineNative = null;
	
	private float mStrokeWidth = 2;
	/**
	 * Extra width added on top of the stroke width for the outline polyline. With the defaults 2
	 * and 2 the outline is 4 wide, so it shows 1 unit beyond each side of the 2-wide stroke.
	 */
	private float mOutlineWidth = 2;
	private int mStrokeColor = Color.BLACK;
	private int mOutlineColor = Color.BLACK;
	/**
	 * The list is replaced by each setPath call, and both natives are built from it at attach.
	 */
	private ArrayList<GLatLng> mPoints = new ArrayList<GLatLng>();
	
	private boolean mVisible = true;
	private int mZIndex = 200;
		
	private HashMap<String, Object> mAttributes = new HashMap<String, Object>();
	
	private Object mParent = null;
	
	private GMarkerType mType = GMarkerType.FLOATING;
	
	@Override
	public String getUniqueID() { return mUniqueID; }

	@Override
	public Object getNative() { return mNative; }
	
	public Object getOutlineNative() { return mOutlineNative; }

	@Override
	public void remove() {
		setMap(null);
	}

	@Override
	public void setMap(GMap map) {
		// Detaching only acts when a map is attached; it unregisters from the marker list and
		// removes both natives.
		if(map == null) {
			if(mMap != null) {
				((FenvelinMapGoogle)mMap).getMarkers().remove(this);
				mMap = null;
				mNative.remove();
				mOutlineNative.remove();
			}
			// The unique id is cleared even when no map was attached.
			mUniqueID = "";
		} else if(mMap != null && mMap != map) {
			setMap(null);
			setMap(map);
		} else {
			FenvelinMapGoogle gmg = (FenvelinMapGoogle)map;
			GoogleMap gm = (GoogleMap)gmg.getNative();
			PolylineOptions po = new PolylineOptions();
			
			po.width(getStrokeWidth())
			.zIndex(getZIndex())
			.color(getStrokeColor())
			.visible(isVisible());
			
			if(mPoints.size() > 0) {
				for(int i = 0; i < mPoints.size(); i++) {
					po.getPoints().add(GoogleConverter.LatLngFromGLatLng(mPoints.get(i)));
				}
			}
			
			// The main polyline is created first, and its id is later used as the unique id.
			mNative = gm.addPolyline(po);
			
			po = new PolylineOptions();
			
			// The outline is wider by the outline width and sits one z-level lower. For example,
			// stroke 5, outline 3 and z-index 200 give an outline 8 wide at z-index 199, drawn
			// beneath the stroke.
			po.width(getStrokeWidth() + getOutlineWidth())
			  .zIndex(getZIndex() - 1)
			  .color(getOutlineColor())
			  .visible(isVisible());
			
			if(mPoints.size() > 0) {
				for(int i = 0; i < mPoints.size(); i++) {
					po.getPoints().add(GoogleConverter.LatLngFromGLatLng(mPoints.get(i)));
				}
			}
			
			mOutlineNative = gm.addPolyline(po);
			
			mMap = map;
			mUniqueID = this.mNative.getId();
			FenvelinMapGoogle m = (FenvelinMapGoogle)mMap;
			m.getMarkers().add(this);
		}
	}
	
	@Override
	public void setMarker(GMarker marker) {
		// The marker must not be null, because getMap is called on it. If the line itself is not
		// attached, mMap is null and that null is passed to the marker's setMap.
		mRepresentativeMarker = marker;
		if(mRepresentativeMarker.getMap() == null) {
			mRepresentativeMarker.setMap(this.mMap);
		}
	}
	
	@Override
	public void setPath(GLatLngPath path) {
		// Builds a fresh list from the path's coordinates, so the line does not hold the path's
		// own list.
		this.mPoints = new ArrayList<GLatLng>(path.getCoordinates().size());
		for(int i = 0; i < path.getCoordinates().size(); i++) {
			mPoints.add(path.getCoordinates().get(i));
		}
		
		// Each native gets its own converted point list, and only the natives that exist are
		// updated.
		if(this.mNative != null) {
			ArrayList<LatLng> pts = new ArrayList<LatLng>(this.mPoints.size());
			for(int i = 0;  i < this.mPoints.size(); i++) {
				pts.add( GoogleConverter.LatLngFromGLatLng( this.mPoints.get(i) ) );
			}
			this.mNative.setPoints(pts);
		}
		
		if(this.mOutlineNative != null) {
			ArrayList<LatLng> pts = new ArrayList<LatLng>(this.mPoints.size());
			for(int i = 0;  i < this.mPoints.size(); i++) {
				pts.add( GoogleConverter.LatLngFromGLatLng( this.mPoints.get(i) ) );
			}
			this.mOutlineNative.setPoints(pts);
		}
	}

	@Override
	public void setStrokeWidth(float width) {
		this.mStrokeWidth = width;
		// Only the main polyline is resized here. The outline's width is computed from the stroke
		// width only in setOutlineWidth and at attach.
		if(mNative != null) {
			mNative.setWidth(width);
		}
	}
	
	@Override
	public void setOutlineWidth(float width) {
		this.mOutlineWidth = width;
		if(this.mOutlineNative != null) {
			// The outline width is the current stroke width plus the new value: stroke 5 with
			// width 3 gives 8.
			this.mOutlineNative.setWidth(getStrokeWidth() + width);
		}
	}

	@Override
	public void setStrokeColor(int color) {
		this.mStrokeColor = color;
		if(this.mNative != null) {
			this.mNative.setColor(color);
		}
	}
	
	@Override
	public void setOutlineColor(int color) {
		this.mOutlineColor = color;
		if(this.mOutlineNative != null) {
			this.mOutlineNative.setColor(color);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		this.mVisible = visible;
		if(this.mNative != null) this.mNative.setVisible(visible);
		if(this.mOutlineNative != null) this.mOutlineNative.setVisible(visible);
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setZIndex(int zIndex) {
		this.mZIndex = zIndex;
		// Only the main polyline is moved. The outline's z-index is set to one below the stroke
		// only at attach.
		if(this.mNative != null) {
			this.mNative.setZIndex( zIndex );
		}
	}

	@Override
	public int getZIndex() {
		return mZIndex;
	}

	@Override
	public GMap getMap() {
		return this.mMap;
	}
	
	@Override
	public GMarker getMarker() {
		return mRepresentativeMarker;
	}

	@Override
	public GLatLngPath getPath() {
		return new GLatLngPath(mPoints);
	}
	
	@Override
	public GLatLng[] getCoordinatesArray() {
		// Returns a new array, so writing to it does not change the line's points.
		GLatLng[] arr = new GLatLng[mPoints.size()];
		return mPoints.toArray(arr);
	}

	@Deprecated
	@Override
	public ArrayList<GLatLng> getCoordinates() {
		// Returns the internal list itself. Changes made to it reach the natives only when the
		// line is next attached.
		return mPoints;
	}

	@Override
	public float getStrokeWidth() {
		return this.mStrokeWidth;
	}

	@Override
	public float getOutlineWidth() {
		return this.mOutlineWidth;
	}
	
	@Override
	public int getStrokeColor() {
		return this.mStrokeColor;
	}
	
	@Override
	public int getOutlineColor() {
		return this.mOutlineColor;
	}
	
	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
		this.mAttributes.put(attributeName, attributeValue);
	}

	@Override
	public Object getAttribute(String attributeName) {
		return this.mAttributes.get(attributeName);
	}

	@Override
	public Object getParent() { return this.mParent; }

	@Override
	public void setParent(Object parent) { this.mParent = parent; }

}
