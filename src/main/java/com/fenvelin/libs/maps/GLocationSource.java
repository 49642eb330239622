package com.fenvelin.libs.maps;

/**
 * Defines a source for location data
 */
public interface GLocationSource {

    /**
     * Determine whether location service is enabled.
     * @return true if enabled
     */
    boolean isEnabled();

    /**
     * Return the current location
     * @return the current location
     */
    android.location.Location getLocation();


}
