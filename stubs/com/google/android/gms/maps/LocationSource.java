// Stand-in for Google Play services Maps v2 (LocationSource): a source of the user's location for the map's
// my-location layer, activated while that layer is on.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
