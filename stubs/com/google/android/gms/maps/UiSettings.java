// Stand-in for Google Play services Maps v2 (UiSettings): the stand-in map pans with one finger when scroll
// gestures are on; it has no buttons, compass, zoom, rotate or tilt gestures, so those switches are only kept.
package com.google.android.gms.maps;

/**
 * Unlike Google's UiSettings, there are no isXxxEnabled getters here, so the stored flags can be
 * read only from inside this package.
 */
public final class UiSettings {
    boolean scrollGesturesEnabled = true, zoomGesturesEnabled = true, rotateGesturesEnabled = true, tiltGesturesEnabled = true;
    boolean myLocationButtonEnabled = true, zoomControlsEnabled = true, compassEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
