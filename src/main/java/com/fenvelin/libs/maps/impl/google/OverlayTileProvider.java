/*
 * Serves tiles for one TileLayer to a Google Maps tile overlay. Each request loads bytes from the
 * layer and wraps them in a 256-pixel tile, while null bytes yield NO_TILE so that position stays
 * empty.
 */
package com.fenvelin.libs.maps.impl.google;

import com.fenvelin.libs.maps.layers.TileLayer;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

public class OverlayTileProvider implements TileProvider
{
	private TileLayer mTileLayer;
	
	public OverlayTileProvider(TileLayer tileLayer)
	{
		mTileLayer = tileLayer;
	}
	
	@Override
    public Tile getTile(int x, int y, int zoom)
	{
		byte[] imageData = mTileLayer.tileLoad(x, y, zoom);
		if (imageData == null)
		{
			return NO_TILE;
		}
		return new Tile(256, 256, imageData);
    }

	public void setBaseMapType(TileLayer tileLayer)
	{
		this.mTileLayer = tileLayer;
	}

	public TileLayer getTileLayer()
	{
		return this.mTileLayer;
	}
}
