/*
 * Contract for a map circle given by center position, radius in meters, fill and stroke colors and
 * stroke width.
 */
package com.fenvelin.libs.maps.markers;

import com.fenvelin.libs.maps.GLatLng;

public interface GCircle extends GVectorObject {
    GLatLng getPosition();
    void setPosition(GLatLng position);
    float getRadius();
    void setRadius(float radiusInMeters);
    int getFillColor();
    void setFillColor(int fillColor);
    int getStrokeColor();
    void setStrokeColor(int strokeColor);
    float getStrokeWidth();
    void setStrokeWidth(float strokeWidth);

}
