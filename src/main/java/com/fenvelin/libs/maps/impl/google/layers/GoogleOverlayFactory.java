/*
 * Creates the Google Maps implementations of the library's overlays. Each call wraps the given
 * layer in a new GoogleTileOverlay or GoogleVectorOverlay, which is attached to no map until its
 * setMap is called.
 */
package com.fenvelin.libs.maps.impl.google.layers;

import com.fenvelin.libs.maps.layers.GTileOverlay;
import com.fenvelin.libs.maps.layers.GVectorOverlay;
import com.fenvelin.libs.maps.layers.OverlayFactory;
import com.fenvelin.libs.maps.layers.TileLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.google.android.gms.maps.GoogleMap;

public class GoogleOverlayFactory implements OverlayFactory
{
	GoogleMap mMap;
	
	public GoogleOverlayFactory(GoogleMap gm)
	{
		mMap = gm;
	}

	@Override
	public GTileOverlay newTileOverlay(TileLayer parent)
	{
		return new GoogleTileOverlay(parent);
	}

	@Override
	public GVectorOverlay newVectorOverlay(VectorLayer parent)
	{
		return new GoogleVectorOverlay(parent);
	}

}
