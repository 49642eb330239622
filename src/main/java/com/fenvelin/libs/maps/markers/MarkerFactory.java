/*
 * Creates markers, circles, lines, polygons and map drawables.
 */
package com.fenvelin.libs.maps.markers;

public interface MarkerFactory {
    GMarker newMarker();
    GCircle newCircle();
    GLine newLine();
    GPolygon newPolygon();

    GMapDrawable newMapDrawable();
}
