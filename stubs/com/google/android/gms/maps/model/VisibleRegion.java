// Stand-in for Google Play services Maps v2 (VisibleRegion): only the box around the visible area.
package com.google.android.gms.maps.model;

/**
 * Google's corner points (nearLeft, farRight and so on) are absent.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
