package com.fenvelin.libs.maps.libs;

/**
 * Tiles are addressed by zoom level, then Y, then X; the order differs from the usual x, y.
 */
public interface FenvelinTileProvider {
	
    /**
     * Checks that given tile exists in the storage.
     * @param zoom_level
     * @param Ytile
     * @param Xtile
     * @return true if the tile exists
     */
    public boolean tileExists(int zoom_level, int Ytile, int Xtile);

    /**
     * Forces re-load tile from the source.
     * @param zoom_level
     * @param Ytile
     * @param Xtile
     * @return the loaded tile content as byte array.
     */
    public byte[] tileLoad(int zoom_level, int Ytile, int Xtile);

    /**
     * Opens specified Tile and returns its content as byte array.
     * @param zoom_level
     * @param Ytile
     * @param Xtile
     * @return byte array value.
     */
    public byte[] tileOpen(int zoom_level, int Ytile, int Xtile);

    /**
     * Saves Tile content to the storage.
     * @param data - byte array to write.
     * @param zoom_level
     * @param Ytile
     * @param Xtile
     * @return true if file could be stored successfully.
     */
    public boolean tileSave(byte[] data, int zoom_level, int Ytile, int Xtile, boolean writeJBD);

}
