/*
 * Tracks which library map a VectorLayer belongs to, and its z-index, with no native Google
 * object, so getNative returns null. setMap registers the parent layer in the map's overlay list,
 * first detaching from a different previous map. setMap(null) and remove unregister it.
 */
package com.fenvelin.libs.maps.impl.google.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.layers.GVectorOverlay;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.markers.GVectorObject;

public class GoogleVectorOverlay implements GVectorOverlay
{
	private GMap mMap = null;
	private VectorLayer mParent = null;
	private String mName = "";
	private int mZIndex;
	
	public GoogleVectorOverlay(VectorLayer parent)
	{
		this.mParent = parent;
	}
	
	@Override
	public void setZIndex(int zIndex)
	{	
		mZIndex = zIndex;
		// Pushes the z-index to every marker now in the parent layer, and each marker must be a
		// GVectorObject. Markers added later are not updated here.
		for (int i=0;i<mParent.getMarkers().size();i++)
		{
			((GVectorObject) mParent.getMarkers().get(i)).setZIndex(mZIndex);
		}
	}

	@Override
	public int getZIndex()
	{
		return this.mZIndex;
	}

	@Override
	public Object getNative()
	{
		return null;
	}

	@Override
	public void setMap(GMap map)
	{
		if (map == null)
		{
			if (this.mMap != null)
			{
				if (((FenvelinMapGoogle)this.mMap).getOverlaysVector().contains(mParent)) this.mMap.removeOverlay(mParent);
				this.mMap = null;
			}
		}
		else
		{
			if (this.mMap != null && this.mMap != map)
			{
				this.setMap(null);
				this.setMap(map);
				return;
			}
			this.mMap=map;
			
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

	/**
	 * Only stores the map reference; the layer is not registered.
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
}
