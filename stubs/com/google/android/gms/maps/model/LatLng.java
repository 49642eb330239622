// Stand-in for Google Play services Maps v2 (com.google.android.gms.maps.model.LatLng), written from
// the app's calls: a point in degrees, latitude clamped to [-90, 90] and longitude wrapped to [-180, 180).
package com.google.android.gms.maps.model;

/**
 * Unlike Google's LatLng, there is no equals, so equal coordinates compare unequal.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = (-180 <= longitude && longitude < 180) ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
