/*
 * Holds the map tile cache settings in one lazily created shared instance: database format, tile
 * limit and storage directory. Builder calls write straight into that instance, so values set
 * through any Builder are seen by every getInstance caller.
 */
package com.fenvelin.libs.maps.libs;

import com.fenvelin.libs.util.GLog;

import java.io.File;

public class MapCacheOptions {

    public static final int DATABASE_FORMAT_OLD = 500;
    public static final int DATABASE_FORMAT_NEW = 501;

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    protected static MapCacheOptions __singletonInstance;
    /**
     * Starts at 0, which matches neither format constant, until a format is set.
     */
    private int mDatabaseFormat;
    private int mMaxMapTiles;
    private String mCacheStorageDirName;


    public static MapCacheOptions getInstance(){
        if(__singletonInstance == null) __singletonInstance = new MapCacheOptions();
        return __singletonInstance;
    }
    private MapCacheOptions(){

    }

    public String getCacheStoragePath(){
        return mCacheStorageDirName;
    }
    public void setDatabaseFormat(int dbFormat){
        mDatabaseFormat = dbFormat;
    }
    public int getDatabaseFormat(){
        return mDatabaseFormat;
    }

    public void setMaximumMapTiles(int maxMapTiles){
        mMaxMapTiles = maxMapTiles;
    }
    public int getMaximumMapTiles(){
        return mMaxMapTiles;
    }
    /**
     * Stores the path first, then tries to create the directory; mkdir makes only the last path
     * element and leaves an existing directory alone.
     */
    public void setCacheStoragePath(String cacheStoragePath) {
        mCacheStorageDirName = cacheStoragePath;
        try {
            File fCache = new File(mCacheStorageDirName);
            fCache.mkdir();
        } catch (Exception e){
            GLog.w("lib-fenvelin-carto","Unable to create Cache Directory!", e);
        }
    }


    /**
     * Fixed name that does not depend on the storage path.
     */
    public String getCacheDatabaseName() {
        return "geoportailfiles.db";
    }


    public static class Builder {

        public Builder setDatabaseFormat(int databaseFormat){
            getInstance().setDatabaseFormat(databaseFormat);
            return this;
        }

        public Builder setMaximumMapTiles(int maximumMapTiles){
            getInstance().setMaximumMapTiles(maximumMapTiles);
            return this;
        }

        public Builder setCacheStoragePath(String storagePath){
            getInstance().setCacheStoragePath(storagePath);
            return this;
        }

    }
}
