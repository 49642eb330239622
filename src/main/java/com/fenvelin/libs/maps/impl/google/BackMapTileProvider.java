/*
 * Supplies Google Maps base-map tiles from a swappable BaseMapType. Each request loads bytes for
 * x, y and zoom and lets the map type validate them; valid bytes are wrapped in a 256-pixel tile.
 */
package com.fenvelin.libs.maps.impl.google;

import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

public class BackMapTileProvider implements TileProvider {
    private BaseMapType mSelectedMapType;

    public BackMapTileProvider(BaseMapType mapType) {
        mSelectedMapType = mapType;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] imageData = mSelectedMapType.tileLoad(x, y, zoom);
        boolean result = mSelectedMapType.checkTile(imageData);
        // A rejected tile returns NO_TILE, so the map draws nothing at that position.
        if (!result) {
            return NO_TILE;
        }
        return new Tile(256, 256, imageData);
    }

    public void setBaseMapType(BaseMapType mapType) {
        this.mSelectedMapType = mapType;
    }

    public BaseMapType getBaseMapType() {
        return this.mSelectedMapType;
    }
}
