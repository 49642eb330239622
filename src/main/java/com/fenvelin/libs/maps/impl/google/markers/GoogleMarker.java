/*
 * Keeps a marker's title, description, position, anchor, icon, rotation, visibility and callout
 * flag in fields, and copies each change onto a native Google Maps Marker once one exists. setMap
 * runs the lifecycle. Attaching builds MarkerOptions from the stored fields, adds them to the
 * GoogleMap, takes the native id as the unique id and adds this marker to the FenvelinMapGoogle
 * marker list. Detaching undoes those steps. Setters called before attaching only store values,
 * and setMap applies them later.
 */
package com.fenvelin.libs.maps.impl.google.markers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.impl.google.util.GoogleConverter;
import com.fenvelin.libs.maps.markers.GAnchor;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.util.GLog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

/**
 * Implementation of a Google marker.
 */
public class GoogleMarker implements GMarker
{
    private String  mTitle;
    private String  mDescription;
    /**
     * Starts at (0,0) until setPosition is called, and setMap uses it when it builds the native
     * marker.
     */
    private GLatLng mPosition = new GLatLng(0,0);

    /**
     * Stays null until setMap attaches the marker; every setter checks it to decide whether to
     * push the change to the native marker.
     */
    private Marker mNative = null;
    private GMap mMap;

    /**
     * The default anchor (1,1) is passed to MarkerOptions.anchor as floats.
     * setAnchor(double,double) changes this same object in place.
     */
    private GAnchor mAnchor = new GAnchor(1,1);
    /**
     * Null means the default Google marker icon is used, both at attach time and in setIcon.
     */
    private BitmapDescriptor mBitmap = null;
    private float mRotation = 0;

    private boolean mVisible = true;
    private boolean mEnableCallouts = true;

    private String mUniqueID;
    /**
     * Only stored and returned; it is never passed to the native marker.
     */
    private int mZIndex  = 200;
    private HashMap<String,Object> mAttributes = new HashMap<String, Object>();
    private Object mParent = null;

    private boolean mClickable = true;
    private boolean mAutoPan = true;

    /**
     * Read only in setMap, where FLAT makes the native marker flat, so a change shows only after
     * the marker is attached again.
     */
    private GMarkerType mType = GMarkerType.FLOATING;

	private void setUniqueID(String id)
	{
		mUniqueID = id;
	}

	@Override
	public String getUniqueID()
	{
		return mUniqueID;
	}


	@Override
	public void setTitle(String title)
	{
		this.mTitle = title;
        // While callouts are disabled, the title is only stored; setCalloutEnabled or setMap
        // applies it later.
        if(mNative != null && isCalloutEnabled())
        {
            mNative.setTitle(mTitle);
        }
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public void setDescription(String descr)
	{
		this.mDescription = descr;
        if(mNative != null && isCalloutEnabled()) {
            mNative.setSnippet(mDescription);
        }

	}

	@Override
	public String getDescription()
	{
		return this.mDescription;
	}

	@Override
	public void setPosition(GLatLng pos) {
		this.mPosition = pos;
        if(mNative != null)
        {
            mNative.setPosition(GoogleConverter.LatLngFromGLatLng(mPosition));
        }


	}

	@Override
	public GLatLng getPosition() {
		return this.mPosition;
	}

    /**
     * Gets the native element for this Google marker.
     *
     * @return Native object, or null.
     */
    @Override
    public Object getNative() {

        return mNative;
    }

	@Override
	public void remove()
	{
       // Detaching through setMap(null) also takes the marker out of the map's marker list.
       this.setMap(null);
	}

	@Override
	public void setMap(GMap map)
	{
		if(map==null)
		{
			// If the marker was never attached, detaching does nothing.
			if(this.mMap!=null)
			{
				// The map is assumed to be a FenvelinMapGoogle; any other GMap throws
				// ClassCastException here.
				FenvelinMapGoogle m = (FenvelinMapGoogle)this.mMap;
				m.getMarkers().remove(this);
				this.mMap = null;
				this.mNative.remove();
				// After detaching, the unique id is reset to an empty string.
				this.mUniqueID = "";
			}
		}
		else
		{
			// Builds a native marker when the marker is unattached or is attached again to the
			// same map.
			if(this.mMap==null || this.mMap==map)
			{
				FenvelinMapGoogle gmg = (FenvelinMapGoogle)map;
				GoogleMap gm = (GoogleMap)gmg.getNative();

                MarkerOptions mo = new MarkerOptions()
                        .anchor((float)(this.getAnchor().x),(float)(this.getAnchor().y))
                        .position(GoogleConverter.LatLngFromGLatLng(this.mPosition))
                        .visible(this.isVisible());
                // Without a custom icon, the native marker gets the default Google icon.
                if(this.mBitmap==null)
                {
                    mo.icon(BitmapDescriptorFactory.defaultMarker());
                }
                else
                {
                    mo.icon(this.mBitmap);
                }
                // Title and snippet go into the options only when each is non-null and callouts
                // are enabled.
                if(this.getTitle()!=null && isCalloutEnabled()) mo.title(this.getTitle());
                if(this.getDescription()!=null && isCalloutEnabled()) mo.snippet(this.getDescription());
                if(mType==GMarkerType.FLAT) mo.flat(true);

                mo.rotation(this.mRotation);

                this.mNative = gm.addMarker(mo);
				// The unique id is the id Google assigns to the newly added native marker.
				this.mUniqueID = mNative.getId();

				this.mMap = map;
				FenvelinMapGoogle m = (FenvelinMapGoogle)this.mMap;
				m.getMarkers().add(this);
			}
			else
			{
				// Else, we need to remove the map to this marker then set the new map.
				this.setMap(null);
				// The first call clears mMap, so this recursive call takes the attach branch.
				this.setMap(map);
			}
		}
	}


    private void buildMarker()
    {

    }

	@Override
	public void setAnchor(GAnchor anchor)
	{
		this.mAnchor = anchor;
        if(mNative != null) mNative.setAnchor((float)(this.mAnchor.x),(float)(this.mAnchor.y));
	}

	@Override
	public GAnchor getAnchor()
	{
		return this.mAnchor;
	}

	@Override
	public void setAnchor(double x, double y) {
		// This changes the current GAnchor in place, so any caller still holding the object from
		// getAnchor or setAnchor(GAnchor) sees the new values.
		this.mAnchor.x = x;
		this.mAnchor.y = y;

        if(mNative != null) mNative.setAnchor((float)(this.mAnchor.x),(float)(this.mAnchor.y));
	}

	@Override
	public void setIcon(Bitmap bitmap)
	{
        if(bitmap == null)
        {
            this.mBitmap = null;
        }
        else
        {
            // The cache key comes from hashCode, so a bitmap with hashCode 12345 uses the key
            // "B12345", and bitmaps with equal hash codes share one descriptor.
            String keyHash = "B"+bitmap.hashCode();

            BitmapDescriptor tryCache = BitmapStore.getStore().getBitmapFromMemCache(keyHash);
            if(tryCache != null)
            {
                this.mBitmap = tryCache;
            }
            else
            {
                BitmapStore.getStore().addBitmapToMemoryCache(keyHash, BitmapDescriptorFactory.fromBitmap(bitmap));
                // The descriptor is stored first and then read back from the cache, so mBitmap
                // holds whatever the store returns for that key.
                this.mBitmap = BitmapStore.getStore().getBitmapFromMemCache(keyHash);
            }
        }

        if(mNative != null)
        {
            if(this.mBitmap == null)
            {
                mNative.setIcon(BitmapDescriptorFactory.defaultMarker());
            }
            else
            {
                mNative.setIcon(this.mBitmap);
            }
        }
	}

	@Override
	public Bitmap getIcon()
	{
		// Always throws, because the marker keeps only the descriptor and not the source Bitmap.
		throw new NotYetSupportedException();
	}

	@Override
	public void setMarkerType(GMarkerType type)
	{
		// Only stored; the native marker is not updated here.
		mType = type;
	}

	@Override
	public GMarkerType getMarkerType()
	{
		return mType;
	}

	@Override
	public void setVisible(boolean visible)
	{
		this.mVisible = visible;
        if(mNative != null) mNative.setVisible(visible);
	}

	@Override
	public boolean isVisible()
	{
		return this.mVisible;
	}

	@Override
	public void setZIndex(int zIndex)
	{
        // Logs a warning, then stores the value without applying it.
        GLog.w("libs-fenvelin-carto-google", "The Z Index is not supported by Google Map Engine for markers");
	    this.mZIndex = zIndex;
	}

	@Override
	public int getZIndex()
	{
        GLog.w("libs-fenvelin-carto-google", "The Z Index is not supported by Google Map Engine for markers");
        return this.mZIndex;
	}

	@Override
	public GMap getMap()
	{
		return this.mMap;
	}

	@Override
	public void setCalloutEnabled(boolean enabledCallout)
	{
		this.mEnableCallouts = enabledCallout;
        if(mNative != null)
        {
            // When callouts are enabled, the title and description that are non-null are pushed to
            // the native marker.
            if(isCalloutEnabled() && this.mTitle!=null)
            {
                mNative.setTitle(this.mTitle);
            }
            if(isCalloutEnabled() && this.mDescription!=null)
            {
                mNative.setSnippet(this.mDescription);
            }
            // Disabling callouts clears the native title and snippet but keeps the stored fields,
            // so enabling them again restores both.
            if(!isCalloutEnabled())
            {
                mNative.setTitle(null);
                mNative.setSnippet(null);
            }
        }
	}

	@Override
	public boolean isCalloutEnabled()
	{
		// Callouts count as disabled when title and description are both null, whatever the flag
		// says; for example, title "A", a null description and the flag true give true.
		return (mTitle==null && mDescription==null) ? false : mEnableCallouts;
	}

	@Override
	public void showCallout() {
		// Showing the info window needs an attached marker; otherwise a warning is logged.
		if(mNative != null) mNative.showInfoWindow();
        else GLog.w("lib-fenvelin-carto-google", "showCallout() - The Native object doesn't exists.");
	}

	@Override
	public void hideCallout()
	{
		if(mNative != null) mNative.hideInfoWindow();
        else GLog.w("lib-fenvelin-carto-google", "hideCallout() - The Native object doesn't exists.");
	}

	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
        // A second put with the same name replaces the earlier value.
        mAttributes.put(attributeName, attributeValue);
	}

	@Override
	public Object getAttribute(String attributeName) {
		return mAttributes.get(attributeName);
	}

	@Override
	public void setRotation(float rotation) {
	    mRotation = rotation;
        if(mNative != null) mNative.setRotation(mRotation);
	}

	@Override
	public float getRotation() {
		return mRotation;
	}

	@Override
	public Object getParent() {
		return mParent;
	}

	@Override
	public void setParent(Object parent) {
		mParent = parent;

	}

	@Override
	public void setClickable(boolean clickable) {
        // Logs a warning, then stores the value without applying it to the native marker.
        GLog.w("lib-fenvelin-carto-google", "Google Map Engine cannot allow markers to be not clickable.");
        mClickable = clickable;
	}

	@Override
	public boolean isClickable() {
		return mClickable;
	}

	@Override
	public void setAutoPan(boolean autoPan)
	{
		// Only stored; nothing here uses it.
		this.mAutoPan = autoPan;
	}

	@Override
	public boolean isAutoPan()
	{
		return mAutoPan;
	}

}
