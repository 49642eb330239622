// Stand-in for Google Play services Maps v2 (GroundOverlay), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

/**
 * Unlike Google's GroundOverlay, there are no getters and no transparency or clickable setting
 * here; only the calls below exist.
 */
public final class GroundOverlay extends Shape {
    private BitmapDescriptor image;
    private LatLng position;
    private LatLngBounds bounds;
    private float width, height, anchorU, anchorV;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions o) {
        super(map, "go");
        image = o.image;
        position = o.position;
        bounds = o.bounds;
        width = o.width;
        height = o.height;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        zIndex = o.zIndex;
        visible = o.visible;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        bounds = null;
        changed();
    }

    public void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
        bounds = null;
        changed();
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        changed();
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
        changed();
    }

    /** the stand-in paints the image unrotated */
    public void setBearing(float bearing) {
    }

    @Override
    public int layer() {
        return 1;
    }

    @Override
    public void draw(Canvas c, Projection p) {
        if (image == null || image.bitmap == null || (bounds == null && position == null)) return;
        double north, south, west, east;
        if (bounds != null) {
            north = bounds.northeast.latitude;
            south = bounds.southwest.latitude;
            west = bounds.southwest.longitude;
            east = bounds.northeast.longitude;
        } else {
            double dLat = height / 111320.0, dLon = width / (111320.0 * Math.cos(Math.toRadians(position.latitude)));
            north = position.latitude + anchorV * dLat;
            south = north - dLat;
            west = position.longitude - anchorU * dLon;
            east = west + dLon;
        }
        Point nw = p.toScreenLocation(new LatLng(north, west));
        Point ne = p.toScreenLocation(new LatLng(north, east));
        Point sw = p.toScreenLocation(new LatLng(south, west));
        float w = image.bitmap.getWidth(), h = image.bitmap.getHeight();
        Matrix m = new Matrix();
        m.setPolyToPoly(new float[] { 0, 0, w, 0, 0, h }, 0, new float[] { nw.x, nw.y, ne.x, ne.y, sw.x, sw.y }, 0, 3);
        c.drawBitmap(image.bitmap, m, null);
    }
}
