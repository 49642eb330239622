/*
 * Wraps a Google Maps circle behind the GCircle interface and keeps every style value locally, so
 * the circle can be configured before or after it is placed. setMap builds the native circle from
 * the stored values, registers this wrapper in the map's marker collection and takes the native id
 * as its unique id. Passing null undoes the registration and removes the native. Each style setter
 * stores its value and, once a native exists, forwards it to it. The exception is setZIndex, which
 * only takes effect at the next attach.
 */
package com.fenvelin.libs.maps.impl.google.markers;

import android.graphics.Color;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.impl.google.util.GoogleConverter;
import com.fenvelin.libs.maps.markers.GCircle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

import java.util.HashMap;

public class GoogleCircle implements GCircle {
	/**
	 * The unique id is null before the first attach, the native circle's id while attached, and an
	 * empty string after a detach.
	 */
	private String mUniqueID; private void setUniqueID(String uniqueID) { mUniqueID = uniqueID; }
	public String getUniqueID() { return mUniqueID; }

	private GMap mMap;
	
	/**
	 * These defaults are what the native circle gets if nothing is set before attach: centre 0,0,
	 * radius 20 meters, stroke 2, black outline and transparent fill.
	 */
	private GLatLng mPosition = new GLatLng(0, 0);
	private float mRadius = 20;
	private float mStrokeWidth = 2;
	private int mStrokeColor = Color.BLACK;
	private int mFillColor = Color.TRANSPARENT;

	private boolean mVisible = true;
	
	private Circle mNative = null;
	
	private int mZIndex = 200;
	
	/**
	 * Free-form key/value store; getAttribute returns null for a key that was never set.
	 */
	private HashMap<String, Object> mAttributes = new HashMap<String, Object>();
	
	@Override
	public void setPosition(GLatLng pos) {
		this.mPosition = pos;
		if(mNative != null) {
			mNative.setCenter(GoogleConverter.LatLngFromGLatLng(this.mPosition));
		}
	}
	
	public GoogleCircle() {
		
	}

	@Override
	public GLatLng getPosition() { return mPosition; }
	
	@Override
	public Object getNative() { return mNative; }

	@Override
	public void remove() {
		setMap(null);
	}

	@Override
	public void setMap(GMap map) {
		// Detaching when no map is attached does nothing.
		if(map == null) {
			if(mMap != null) {
				FenvelinMapGoogle m = (FenvelinMapGoogle)mMap;
				m.getMarkers().remove(this);

				mMap = null;
				mNative.remove();
				mUniqueID = "";
			}
		} else if(mMap != null && mMap != map) {
			setMap(null);
			setMap(map);
		} else {
			FenvelinMapGoogle gmg = (FenvelinMapGoogle)map;
			GoogleMap gm = (GoogleMap)gmg.getNative();
			
			CircleOptions co = new CircleOptions().center(GoogleConverter.LatLngFromGLatLng(mPosition))
												  .radius(this.mRadius)
												  .strokeWidth(  this.mStrokeWidth )
												  .strokeColor( this.mStrokeColor )
												  .fillColor( this.mFillColor )
												  .visible( this.mVisible )
												  .zIndex(this.mZIndex);
			// The native circle's id becomes the unique id, so getUniqueID matches the object
			// returned by getNative.
			mNative = gm.addCircle(co);
			mUniqueID = mNative.getId();
			
			mMap = map;
			FenvelinMapGoogle m = (FenvelinMapGoogle)mMap;
			m.getMarkers().add(this);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		this.mVisible = visible;
		if(mNative != null) 
			mNative.setVisible(visible);
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public void setZIndex(int zIndex) {
		// Only the stored value changes; the native circle keeps the z-index it was created with
		// until it is attached again.
		this.mZIndex = zIndex;
	}

	@Override
	public int getZIndex() {
		return mZIndex;
	}

	@Override
	public GMap getMap() {
		return mMap;
	}

	@Override
	public void setRadius(float inMeters) {
		this.mRadius = inMeters; 
		if(this.mNative != null) {
			this.mNative.setRadius(inMeters);
		}
	}

	@Override
	public float getRadius() {
		return mRadius;
	}

	@Override
	public void setStrokeWidth(float width) {
		this.mStrokeWidth = width;
		if(this.mNative != null) {
			this.mNative.setStrokeWidth(width);
		}
	}

	@Override
	public void setStrokeColor(int color) {
		this.mStrokeColor = color;
		if(this.mNative != null) {
			this.mNative.setStrokeColor( color );
		}
	}

	@Override
	public void setFillColor(int color) {
		this.mFillColor = color;
		if(this.mNative != null) {
			this.mNative.setFillColor( color );
		}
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
	public float getStrokeWidth() {
		return this.mStrokeWidth;
	}

	@Override
	public int getStrokeColor() {
		return this.mStrokeColor;
	}

	@Override
	public int getFillColor() {
		return this.mFillColor;
	}
	
	// Parent
	private Object mParent = null;
	
	@Override
	public Object getParent() { return mParent; }
	
	@Override
	public void setParent(Object parent) { mParent = parent; }
	
}
