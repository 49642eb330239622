package com.fenvelin.libs.maps.maptypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvelin.libs.maps.libs.CacheFilesUtils;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.maps.libs.FenvelinTileProvider;

public abstract class BaseMapType implements FenvelinTileProvider {
    public String name;
    public String friendlyName = "Default Map";
    public int minzoom;
    public int maxzoom;

    /**
     * Loads the data of a tile.
     * @param tilex Map coordinate X format defined by Google Maps
     * @param tiley Map coordinate Y format defined by Google Maps
     * @param zoom Zoom level
     * @return Tile data
     */
    @Override
    public abstract byte[] tileLoad(int tilex, int tiley, int zoom);

    /**
     * Save data in the cache database.
     * @param dat Data to save
     * @param forceRedownload If data already present, force redownload
     * @return true if the data was saved
     */
    @Override
    public boolean tileSave(byte[] dat, int tilex, int tiley, int zoom, boolean forceRedownload) {
        // Key format is x_y_zoom_name, for example 3_5_10_osm. tileOpen and tileExists must build
        // it the same way.
        String tileName = tilex + "_" + tiley + "_" + zoom + "_" + name;

        // The entry is registered first to get a directory. If the write fails it is removed, so
        // tileExists does not report a file that is not there.
        String dirName = FilesDBManager.addMaptile(tileName, forceRedownload, true);
        boolean isSaved = CacheFilesUtils.save(dirName, tileName, dat);

        if(!isSaved) FilesDBManager.deleteMaptile(tileName, false);

        return isSaved;
    }

    /**
     * Open cached file from cached database
     * @return Tile data, or null if the tile is not cached
     */
    @Override
    public byte[] tileOpen(int tileX, int tileY, int zoom){
        String tileName = tileX + "_" + tileY + "_" + zoom + "_" + name;
        byte[] ret = null;

        String dirName = FilesDBManager.getDirectoryForFile(tileName);
        // A null directory means no entry, so null is returned.
        if(dirName != null) ret = CacheFilesUtils.open(tileName, dirName);


        return ret;
    }

    /**
     * Check if tile is in cached database
     */
    @Override
    public boolean tileExists(int tileX, int tileY, int zoom) {
        String tileName = tileX + "_" + tileY + "_" + zoom + "_" + name;
        // Checks only the database entry, not whether the file is on disk.
        return (FilesDBManager.getDirectoryForFile(tileName) != null);
    }

    /**
     * Minimum zoom level for this map
     * @return Minimum zoom value
     */
    public double getMinZoomLevel() {
        // Fixed value; the minzoom and maxzoom fields are ignored.
        return 5;
    }

    /**
     * Maximum zoom level allowed for this map
     * @return Maximum zoom value
     */
    public double getMaxZoomLevel() {
        return 18;
    }


    /**
     * True only if the bytes decode to a Bitmap. Null or empty data gives false. Decoding
     * allocates the full image.
     */
    public boolean checkTile(byte[] data){
        boolean ret = false;
        if(data != null && data. length > 0) {
            Bitmap test = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (test != null) ret = true;
        }
        return ret;
    }

}
