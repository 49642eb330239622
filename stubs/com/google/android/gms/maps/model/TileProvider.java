// Stand-in for Google Play services Maps v2 (TileProvider): the map asks it, off the main thread, for the
// tiles in view (x, y, zoom in the usual web tile numbering, y growing southwards).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** "no tile here": the map paints nothing for that place */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
