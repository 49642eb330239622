// Stand-in for Google Play services Maps v2 (TileOverlayOptions), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Unlike Google's options, there are no visible, fadeIn or transparency settings here.
 */
public final class TileOverlayOptions {
    TileProvider provider;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
