/*
 * Ties a TileLayer both to a native Google Maps tile overlay and to the library map's overlay
 * list. setMap with a map creates an OverlayTileProvider, adds a native overlay with the stored
 * z-index, then registers the parent layer. setMap with null, which remove also uses, removes the
 * native overlay and unregisters the layer.
 */
package com.fenvelin.libs.maps.impl.google.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.impl.google.OverlayTileProvider;
import com.fenvelin.libs.maps.layers.GTileOverlay;
import com.fenvelin.libs.maps.layers.TileLayer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public class GoogleTileOverlay implements GTileOverlay
{
	private TileOverlay mTileOverlay = null;
	private GMap mMap = null;
	private TileLayer mParent = null;
	private String mName = "";
	private int mZIndex = 0;
	
	public GoogleTileOverlay(TileLayer parent)
	{
		this.mParent = parent;
	}
	
	@Override
	public void setZIndex(int zIndex)
	{	
		// Stored so it can be applied once a native overlay is created.
		mZIndex = zIndex;
		if (mTileOverlay != null) mTileOverlay.setZIndex(zIndex);
	}

	@Override
	public int getZIndex()
	{
		// The native z-index is a float and is truncated here, so 2.7 reads back as 2.
		if (mTileOverlay == null) return mZIndex;
		return (int)mTileOverlay.getZIndex();
	}

	@Override
	public Object getNative()
	{
		return this.mTileOverlay;
	}

	@Override
	public void setMap(GMap map)
	{
		if (map == null)
		{
			if (this.mTileOverlay != null)
			{
				this.mTileOverlay.remove();
			}
			if (this.mMap != null)
			{
				// The contains check skips removeOverlay for a layer that is not registered. mMap
				// must be a FenvelinMapGoogle, or this cast fails.
				if (((FenvelinMapGoogle)this.mMap).getOverlaysVector().contains(mParent)) this.mMap.removeOverlay(mParent);
				this.mMap = null;
			}
		}
		else
		{
			// Moving to a different map first detaches from the old one through the null branch,
			// then re-enters with the new map.
			if (this.mMap != null && this.mMap != map)
			{
				this.setMap(null);
				this.setMap(map);
				return;
			}
			this.mMap=map;
			
			OverlayTileProvider otp = new OverlayTileProvider(this.mParent);
			TileOverlayOptions options = new TileOverlayOptions().tileProvider(otp).zIndex(mZIndex);
			mTileOverlay = ((GoogleMap)this.mMap.getNative()).addTileOverlay(options);
			if (!((FenvelinMapGoogle)this.mMap).getOverlaysVector().contains(mParent)) this.mMap.addOverlay(mParent);
		}
	}

	@Override
	public GMap getMap()
	{
		return this.mMap;
	}

	@Override
	public void remove()
	{
		this.setMap(null);
	}

	public void setTileOverlay(TileOverlay tileOverlay)
	{
		this.mTileOverlay = tileOverlay;
		if (this.mTileOverlay != null)
		{
			this.mTileOverlay.setZIndex(this.getZIndex());
		}
	}

	/**
	 * Unlike setMap, this only stores the reference: no native overlay is created and the layer is
	 * not registered.
	 */
	public void putMap(GMap map)
	{
		this.mMap = map;
	}
	
	@Override
	public void setName(String name)
	{
		this.mName = name;
	}

	@Override
	public String getName()
	{
		return this.mName;
	}

	@Override
	public void clearTileCache()
	{
		if (mTileOverlay != null)
		{
			mTileOverlay.clearTileCache();
		}
	}
}
