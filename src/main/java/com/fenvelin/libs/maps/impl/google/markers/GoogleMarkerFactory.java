/*
 * Creates new, unattached Google-backed markers, lines, polygons, circles and drawables, one
 * instance for each call. The GoogleMap passed to the constructor is stored, but no creation
 * method uses it; a caller attaches a marker later through setMap.
 */
package com.fenvelin.libs.maps.impl.google.markers;

import com.fenvelin.libs.maps.markers.GCircle;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMapDrawable;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GPolygon;
import com.fenvelin.libs.maps.markers.MarkerFactory;
import com.google.android.gms.maps.GoogleMap;

/**
 * The MarkerFactory containing methods to build markers.
 */
public class GoogleMarkerFactory implements MarkerFactory
{
    GoogleMap mMap;

    public GoogleMarkerFactory(GoogleMap gm)
    {
        this.mMap = gm;
    }

    @Override
    public GMarker newMarker()
    {
        // The marker has no native object until setMap is called.
        GoogleMarker gm = new GoogleMarker();
        return gm;
    }

    @Override
    public GLine newLine()
    {
        GoogleLine gl = new GoogleLine();
        return gl;
    }

    @Override
    public GPolygon newPolygon()
    {
        GooglePolygon gp = new GooglePolygon();
        return gp;
    }

    @Override
    public GCircle newCircle()
    {
        GoogleCircle gc = new GoogleCircle();
        return gc;
    }

    @Override
    public GMapDrawable newMapDrawable()
    {
        GoogleMapDrawable gmd = new GoogleMapDrawable();
        return gmd;
    }
}
