// Stand-in for Google Play services Maps v2 (GroundOverlayOptions), written from the app's calls: an image
// laid on the ground, placed by a box or by an anchored position with a width and height in meters.
package com.google.android.gms.maps.model;

/**
 * Unlike Google's GroundOverlayOptions, there is no position(latLng, width) form that takes the
 * height from the image, and no transparency option.
 */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    LatLngBounds bounds;
    float width, height, anchorU = 0.5f, anchorV = 0.5f, zIndex;
    boolean visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** the stand-in paints the image unrotated */
    public GroundOverlayOptions bearing(float bearing) {
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public GroundOverlayOptions position(LatLng position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        return this;
    }

    /** also sets the width and height in meters that the box spans (at its middle latitude) */
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        double midLat = Math.toRadians((bounds.southwest.latitude + bounds.northeast.latitude) / 2);
        width = (float) ((bounds.northeast.longitude - bounds.southwest.longitude) * 111320 * Math.cos(midLat));
        height = (float) ((bounds.northeast.latitude - bounds.southwest.latitude) * 111320);
        return this;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
