/*
 * Contract for a map polyline with a path, an attached marker, and separate stroke and outline
 * colors and widths.
 */
package com.fenvelin.libs.maps.markers;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;

import java.util.ArrayList;

public interface GLine extends GVectorObject {
    @Deprecated
    ArrayList<GLatLng> getCoordinates();
    void setPath(GLatLngPath path);
    GLatLngPath getPath();
    GMarker getMarker();
    void setMarker(GMarker marker);

    GLatLng[] getCoordinatesArray();

    int getOutlineColor();
    void setOutlineColor(int color);
    int getStrokeColor();
    void setStrokeColor(int color);
    float getOutlineWidth();
    void setOutlineWidth(float width);
    float getStrokeWidth();
    void setStrokeWidth(float width);

}
