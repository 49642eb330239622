// Stand-in for Google Play services Maps v2 (MarkerOptions), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Unlike Google's MarkerOptions, there are no zIndex, alpha, draggable or info-window anchor
 * settings here, and no getters.
 */
public final class MarkerOptions {
    LatLng position = new LatLng(0, 0);
    String title, snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f, rotation;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** a flat marker lies on the map; the stand-in paints it like the others */
    public MarkerOptions flat(boolean flat) {
        return this;
    }
}
