// Stand-in for Google Play services Maps v2 (BitmapDescriptorFactory), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Unlike Google's factory, there are no hue, resource or asset factories here.
 */
public final class BitmapDescriptorFactory {

    /** the default pin, painted by the stand-in as a red drop */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
