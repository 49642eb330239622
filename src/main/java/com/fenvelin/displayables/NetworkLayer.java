/*
 * Supplies tiles by drawing the vector layers into a bitmap for each requested tile rather than
 * reading them from storage. tileLoad returns PNG bytes or null, and the open, exists and save
 * hooks report that nothing is stored.
 */
package com.fenvelin.displayables;

import android.graphics.Bitmap;

import com.fenvelin.displayables.store.DisplayableBitmapStore;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.layers.TileLayer;
import com.fenvelin.libs.maps.libs.MercatorUtils;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Renders tiles from the displayable vector layers
 */
public class NetworkLayer extends TileLayer {
	
	
	public NetworkLayer(GMap map) {
		// Don't want to do with the superclass constructor,
		// we're free to render the layer as we want
		setZIndex(2);
	}
	
	@Override
	public byte[] tileLoad(int tileX, int tileY, int zoom) {
		byte[] out = null;
		
		// Edges come from rows tileY and tileY + 1 and columns tileX and tileX + 1; the box string
		// joins them as lon,lat,lon,lat.
		double lat1 = MercatorUtils.latitudeFromTile(tileY, zoom);
		double lon1 = MercatorUtils.longitudeFromTile(tileX, zoom);
		double lat2 = MercatorUtils.latitudeFromTile(tileY + 1, zoom);
		double lon2 = MercatorUtils.longitudeFromTile(tileX + 1, zoom);
		GLatLng topLeft = new GLatLng(lat2, lon1);
		GLatLng bottomRight = new GLatLng(lat1, lon2);
		
		Bounds bbox = Bounds.parseBBOX(topLeft.getLongitude()+","+topLeft.getLatitude()+","+bottomRight.getLongitude()+","+bottomRight.getLatitude());
		
		// now, lets see whether we need to work for the tile or not
		if (zoom >= 12 && !Bounds.parseBBOX("81.008797,-31.266001,27.636311,39.869301").contains(bbox, false))
		{
			// Reached only at zoom 12 and above when the tile is not inside the fixed box;
			// otherwise, or on any exception, null is returned.
			try {
				Bitmap b = null;
				b = DisplayableBitmapStore.drawVectorLayerTile(bbox, tileX, tileY, zoom);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 50 has no effect; the bitmap is recycled
				// once its bytes are written.
				b.compress(Bitmap.CompressFormat.PNG, 50, baos);
		        b.recycle();
		        out = baos.toByteArray();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		
		return out;
	}

	@Override
	public byte[] tileOpen(int tileX, int tileY, int zoom) {
		return(null);
	}

	@Override
	public boolean tileExists(int tileX, int tileY, int zoom) {
		return(false);
	}

	@Override
	public boolean tileSave(byte[] data, int tileX, int tileY, int zoom, boolean write_on_disk) {
		
		return(false);
	}
	
}
