/*
 * Builds WMS GetMap request URLs for map tiles and downloads them over HTTP, with settings
 * supplied through chained setters. Tile column, row and zoom are turned into longitude and
 * latitude edges by MercatorUtils. The bounding box is written in degrees for EPSG 4326 or as
 * Mercator values for the other accepted codes. For WMS 1.3 with EPSG 4326, the box is reordered
 * to latitude first before being appended.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.maps.libs.MercatorUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;

public class WMSLayer extends TileLayer{
    public static final String IMAGE_FORMAT_PNG					= "image/png";
    public static final String IMAGE_FORMAT_JPG					= "image/jpeg";
    
    protected String mHost;
    protected String mVersion;
    protected boolean mTransparent = false;
    protected int mTileWidth;
    protected int mTileHeight;
    protected String mFormat;
    protected String mLayers;

    /**
     * Default projection code; only setEpsg changes it, so it always holds one of the five codes
     * that getBBOXString handles.
     */
    private int epsg = 900913;
    public WMSLayer() {
        super();
        setName("WMSLayer");
    }

    public WMSLayer setHost(String host) {
        mHost = host;
        return this;
    }
    
    public WMSLayer setVersion(String version) {
        mVersion = version;
        return this;
    }
    
    public WMSLayer setTransparent(boolean transparent) {
        mTransparent = transparent;
        return this;
    }
    
    public WMSLayer setTileWidth(int tileWidth) {
        mTileWidth = tileWidth;
        return this;
    }
    
    public WMSLayer setTileHeight(int tileHeight) {
        mTileHeight = tileHeight;
        return this;
    }
    
    public WMSLayer setFormat(String format) {
        mFormat = format;
        return this;
    }
    
    public WMSLayer setLayers(String layers) {
        mLayers = layers;
        return this;
    }    

    public WMSLayer setEpsg(int _epsg){
        // Admits only the codes getBBOXString can format, so an unsupported code fails on
        // configuration instead of on the first tile.
        if(_epsg != 4326 && _epsg != 3857 && _epsg != 900913 && _epsg != 102100 && _epsg != 102113){
            throw new UnsupportedOperationException("EPSG " + _epsg + " not yet supported");
        }
        this.epsg = _epsg;
        return this;
    }

    /**
     * Pairs the left edge longitude (column tileX) with the latitude of row tileY + 1, and the
     * right edge (column tileX + 1) with the latitude of row tileY. The result is written as x, y,
     * x, y in that corner order.
     */
    public static String getBBOXString(int tileX, int tileY, int tileZ, int epsg){
        double lat1 = MercatorUtils.latitudeFromTile(tileY, tileZ);
        double lon1 = MercatorUtils.longitudeFromTile(tileX, tileZ);
        double lat2 = MercatorUtils.latitudeFromTile(tileY + 1, tileZ);
        double lon2 = MercatorUtils.longitudeFromTile(tileX + 1, tileZ);

        GLatLng topLeft = new GLatLng(lat2, lon1);
        GLatLng bottomRight = new GLatLng(lat1, lon2);
        String bbox;

        if(epsg == 4326){
            bbox = "" + topLeft.getLongitude() +
                    "," + topLeft.getLatitude() +
                    "," + bottomRight.getLongitude() +
                    "," + bottomRight.getLatitude();

        }else if(epsg == 3857 || epsg == 900913 || epsg == 102100 || epsg == 102113){
            // All four Mercator codes take this branch and project each degree value with
            // getMercatorX/Y, keeping the same order.
            bbox = "" + MercatorUtils.getMercatorX(topLeft.getLongitude()) +
                    "," + MercatorUtils.getMercatorY(topLeft.getLatitude()) +
                    "," + MercatorUtils.getMercatorX(bottomRight.getLongitude()) +
                    "," + MercatorUtils.getMercatorY(bottomRight.getLatitude());

        }else{
            // Reachable only through direct static calls with other codes, since instances pass
            // their epsg field, which setEpsg restricts.
            throw new UnsupportedOperationException("EPSG " + epsg + " not yet supported");
        }

        return bbox;
    }

    public String getMapTileURL(int tileX, int tileY, int tileZ) {

        // String concatenation writes unset string fields as null and unset tile sizes as 0.
        String res = "" + mHost;
        res += "?REQUEST=GetMap&SERVICE=WMS&VERSION=" + mVersion;
        // Produces TRUE or FALSE.
        res += "&TRANSPARENT=" + new Boolean(mTransparent).toString().toUpperCase();
        res += "&CRS=EPSG:" + epsg;
        res += "&WIDTH=" + mTileWidth;
        res += "&HEIGHT=" + mTileHeight;
        res += "&FORMAT=" + mFormat;
        res += "&LAYERS=" + mLayers;

        double lat1 = MercatorUtils.latitudeFromTile(tileY, tileZ);
        double lon1 = MercatorUtils.longitudeFromTile(tileX, tileZ);
        double lat2 = MercatorUtils.latitudeFromTile(tileY + 1, tileZ);
        double lon2 = MercatorUtils.longitudeFromTile(tileX + 1, tileZ);

        GLatLng topLeft = new GLatLng(lat2, lon1);
        GLatLng bottomRight = new GLatLng(lat1, lon2);

        // The BBOX string is computed by getBBOXString; the corner values above are used for the
        // latitude-first order that WMS 1.3 requires for EPSG 4326.
        String bbox = getBBOXString(tileX, tileY, tileZ, epsg);
        // For example, VERSION 1.3.0 with EPSG 4326 sends lat,lon,lat,lon, while 1.1.1 keeps the
        // lon,lat order from getBBOXString.
        if(epsg == 4326 && mVersion != null && mVersion.startsWith("1.3")){
            bbox = "" + topLeft.getLatitude() +
                    "," + topLeft.getLongitude() +
                    "," + bottomRight.getLatitude() +
                    "," + bottomRight.getLongitude();
        }
        return res + "&BBOX=" + bbox;
    }

    @Override
    public byte[] tileLoad(int tileX, int tileY, int tileZ) {
        // Unlike TMSLayer, exceptions from building the URL or from downloading propagate to the
        // caller.
        String url = this.getMapTileURL(tileX, tileY, tileZ);
        GLog.v("lib-fenvelin-carto", "Loading overlay tile: preparing download of " + url);
        byte[] dat = HttpUtils.download(url);
        return dat;
    }

    @Override
    public boolean tileSave(byte[] dat, int tileX, int tileY, int tileZ, boolean redownload) {
        throw new NotYetSupportedException();
    }

    @Override
    public byte[] tileOpen(int tileX, int tileY, int tileZ) {
        throw new NotYetSupportedException();
    }

    @Override
    public boolean tileExists(int tileX, int tileY, int tileZ) {
        throw new NotYetSupportedException();
    }

}
