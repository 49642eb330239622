/*
 * Renders tiles for a debug overlay on demand. A tile's x, y and z are turned into geographic
 * bounds, the bitmap store draws the tile, and the bitmap comes back as PNG bytes. Nothing is
 * stored: saving returns false, opening returns null and existence is always false, so each
 * request is drawn anew.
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

public class DebugLayer extends TileLayer {

    public DebugLayer(GMap map) {
        setZIndex(1000);
    }

    @Override
    public byte[] tileLoad(int x, int y, int z) {

        double latN = MercatorUtils.latitudeFromTile(y,z);
        double lonW = MercatorUtils.longitudeFromTile(x,z);
        double latS = MercatorUtils.latitudeFromTile(y+1,z);
        double lonE = MercatorUtils.longitudeFromTile(x+1,z);
        // Row y gives the north edge and y+1 the south edge. So topLeft is really the south-west
        // corner and bottomRight the north-east one, and the string below lists lon,lat of
        // south-west, then north-east.
        GLatLng topLeft = new GLatLng(latS,lonW);
        GLatLng bottomRight = new GLatLng(latN,lonE);
        Bounds tempobbox = Bounds.parseBBOX( topLeft.getLongitude() + "," + topLeft.getLatitude() + "," + bottomRight.getLongitude() + "," + bottomRight.getLatitude() );

        byte[] buffer = null;
        try {
            Bitmap b = DisplayableBitmapStore.drawDebugLayerTile( tempobbox, x, y, z );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 50, baos );
            // The bitmap is recycled only after compressing, because by then its bytes already sit
            // in the stream.
            b.recycle();
            buffer = baos.toByteArray();
        } catch (Exception e ) {
            // On any failure the stack trace is printed and the buffer stays null, so null is
            // returned for that tile.
            e.printStackTrace();
        }
        return buffer;
    }

    @Override
    public boolean tileSave(byte[] dat, int x, int y, int z, boolean isNotOlderThanStorageTime) {
        return false;
    }

    @Override
    public byte[] tileOpen(int x, int y, int z) {
        return null;
    }

    @Override
    public boolean tileExists(int x, int y, int z) {
        return false;
    }
}
