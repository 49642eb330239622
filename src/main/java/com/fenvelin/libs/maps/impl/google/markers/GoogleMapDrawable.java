/*
 * Places an image on the map as a Google Maps ground overlay. The overlay is either positioned at
 * a point, through its anchor, with a width and height in meters, or stretched over a bounding
 * box. State is kept locally and applied when setMap creates the native overlay, which is then
 * registered in the map's marker collection and supplies the unique id. Images pass through the
 * shared BitmapStore, so a bitmap with a repeated key reuses one descriptor, and a missing image
 * falls back to the default marker graphic. After attach, position, image, visibility and rotation
 * are forwarded to the overlay; anchor and z-index only apply at the next attach.
 */
package com.fenvelin.libs.maps.impl.google.markers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.impl.google.util.GoogleConverter;
import com.fenvelin.libs.maps.markers.GAnchor;
import com.fenvelin.libs.maps.markers.GMapDrawable;
import com.fenvelin.libs.util.GLog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;

import java.util.HashMap;

public class GoogleMapDrawable implements GMapDrawable {

	private GMap mMap;
	private String mUniqueID; private void setUniqueID(String uniqueID) { mUniqueID = uniqueID; }
	public String getUniqueID() { return mUniqueID; }
	
	private GLatLng mPosition = new GLatLng(0, 0);
	@SuppressWarnings("unused")
	private float mRadius = 20;
	private boolean mVisible = true;
	/**
	 * Anchor values are fractions of the image's width and height measured from its top-left
	 * corner. The default 1,1 therefore puts the position at the image's bottom-right corner.
	 */
	private GAnchor mAnchor = new GAnchor(1.0, 1.0);
	private BitmapDescriptor mBitmap = null;
	private int mZIndex = 200;
	
	private float mOrientation = 0;
	/**
	 * Width and height are in meters and default to 20 by 20. They are used only when placing by
	 * point rather than by bounds.
	 */
	private float mWidth = 20;
	private float mHeight = 20;
	
	private HashMap<String, Object> mAttributes = new HashMap<String, Object>();
	
	/**
	 * When non-null at attach, the bounds take precedence over the point position. They are
	 * cleared once used, or by the point form of setPosition.
	 */
	private BBOX mBounds = null;
	
	private Object mParent = null;

	private GroundOverlay mNative = null;
	
	public GoogleMapDrawable() {
		
	}
	
	@Override
	public void setPosition(GLatLng pos, float widthInMeters, float heightInMeters) {
		// Clearing the bounds makes point placement win at the next attach.
		mBounds = null;
		this.mPosition = pos;
		this.mWidth = widthInMeters;
		this.mHeight = heightInMeters;
		if(mNative != null) {
			mNative.setPosition( GoogleConverter.LatLngFromGLatLng( this.mPosition) );
			mNative.setDimensions(mWidth, mHeight);
		}
	}
	
	@Override
	public void setPosition(BBOX bounds) {
		// The point position is left unchanged, so getPosition still returns the last point set.
		this.mBounds = bounds;
		if(mNative != null) {
			mNative.setPositionFromBounds( GoogleConverter.LatLngBoundsFromBBOX( mBounds ) );
		}
	}

	@Override
	public GLatLng getPosition() {
		return this.mPosition;
	}

	@Override
	public Object getNative() {
		return mNative;
	}

	@Override
	public void remove() {
		setMap(null);
	}

	@Override
	public void setMap(GMap map) {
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
		} else if(mMap == null) {
			FenvelinMapGoogle gmg = (FenvelinMapGoogle)map;
			GoogleMap gm = (GoogleMap)gmg.getNative();

			// Without a bitmap the default marker image is shown, as setImage(null) does.
			GroundOverlayOptions goo = new GroundOverlayOptions().image(this.mBitmap != null ? this.mBitmap : BitmapDescriptorFactory.defaultMarker())
																 .anchor((float)mAnchor.x, (float)mAnchor.y)
																 .bearing(this.mOrientation)
																 .zIndex(this.mZIndex)
																 .visible(mVisible);
			// Bounds are applied only once. Afterwards mBounds is null, so a later attach uses the
			// point, width and height instead.
			if(this.mBounds != null) {
				goo.positionFromBounds(GoogleConverter.LatLngBoundsFromBBOX( mBounds ) );
				mWidth = goo.getWidth();
				mHeight = goo.getHeight();
				mBounds = null;
			} else {
				goo.position(GoogleConverter.LatLngFromGLatLng(this.mPosition), 
							 mWidth, mHeight);
			}
			
			mNative = gm.addGroundOverlay(goo);
			mUniqueID = this.mNative.getId();
			
			mMap = map;
			FenvelinMapGoogle m = (FenvelinMapGoogle)mMap;
			m.getMarkers().add(this);
		}
	}

	/**
	 * Not implemented, always returns null.
	 * @return
	 */
	public Bitmap getImage() {
		return null;
	}

	/**
	 * Not implemented, always returns false.
	 * @return
	 */
	public boolean isInRangeForClickEvent() {
		return false;
	}

	/**
	 * Not implemented, does nothing.
	 */
	public void resize() {
		
	}

	@Override
	public void setVisible(boolean visible) {
		this.mVisible = visible;
		if(this.mNative != null) {
			this.mNative.setVisible(visible);
		}
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setZIndex(int zIndex) {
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
	public void setAttribute(String attributeName, Object attributeValue) {
		this.mAttributes.put(attributeName, attributeValue);
	}

	@Override
	public Object getAttribute(String attributeName) {
		return this.mAttributes.get(attributeName);
	}

	@Override
	public Object getParent() { return mParent; }

	@Override
	public void setParent(Object parent) { mParent = parent; }
	
	@Override
	public void setImage(Bitmap bitmap) {
		if(bitmap == null) {
			this.mBitmap = null;
		} else {
			// The cache key is "B" followed by the bitmap's hashCode, so bitmaps with equal
			// hashCodes share one cached descriptor.
			String keyHash = "B" + bitmap.hashCode();
			BitmapDescriptor tryCache = BitmapStore.getStore().getBitmapFromMemCache(keyHash);
			if(tryCache != null) { // Use the cache
				mBitmap = tryCache;
			} else { // register the new cache and use it here
				// After adding, the descriptor is read back from the store, so mBitmap is
				// whichever instance the cache holds for the key.
				BitmapStore.getStore().addBitmapToMemoryCache(keyHash, BitmapDescriptorFactory.fromBitmap(bitmap));
				mBitmap = BitmapStore.getStore().getBitmapFromMemCache(keyHash);
			}
		}

		if(mNative != null) {
			// A null image shows the default marker, matching what attach does when no bitmap is
			// set.
			if(mBitmap == null) {
				mNative.setImage(BitmapDescriptorFactory.defaultMarker());
			} else {
				mNative.setImage( mBitmap );	
			}
		}
	}

	@Override
	public void setRotation(float rotation) {
		this.mOrientation = rotation;
		if(mNative != null) {
			mNative.setBearing(rotation);
		}
	}

	@Override
	public float getRotation() {
		return this.mOrientation;
	}

	@Override
	public void setAnchor(GAnchor anchor) {
		this.mAnchor = anchor;
		if(mNative != null) {
			// After attach, the new anchor is only stored and a warning is logged; the overlay
			// keeps the anchor it was created with.
			GLog.w("lib-fenvelin-carto-google", "Unable to set anchor when marker is created.");
		}
	}

	@Override
	public void setAnchor(double x, double y) {
		// Mutates the current GAnchor object in place, so any caller holding that same object,
		// from getAnchor or an earlier setAnchor, sees the change.
		mAnchor.x = x;
		mAnchor.y = y;
		setAnchor(mAnchor);
	}

	@Override
	public GAnchor getAnchor() {
		return mAnchor;
	}

}
