package com.fenvelin.libs.maps;

import android.graphics.Point;

/**
 * Conversions depend on the current camera, so results change whenever the map moves or zooms.
 */
public interface GProjection {
    /**
    * Transforms a distance in meters to a distance in pixels.
    * @return an estimation of the distance in pixels
    */
    public int pixelsPerMeter();
    
    /**
    * Transforms a distance in pixels to a distance in meters.
    * @return an estimation of the distance in meters
    */
    public float metersPerPixel();
    
    /**
    * Transform a position on the screen to a real world geographic position.
    * @param point a position on the screen
    * @return a position on Earth
    */
    public GLatLng fromScreenLocation(Point point);
    
    
    /**
    * Transform a position on Earth to an absolute position on the view.
    * <p/>
    * Usefull to place views on the map.
    * @param location a real world geographic position.
    * @return a position on the screen {@linkplain Point}
    */
    public android.graphics.Point toScreenLocation(GLatLng location);
}
