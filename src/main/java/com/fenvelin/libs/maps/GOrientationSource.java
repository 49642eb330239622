package com.fenvelin.libs.maps;

/**
 * Defines a source for user orientation data
 */
public interface GOrientationSource {

    /**
     * Determine whether orientation service is enabled.
     * @return true if enabled
     */
    boolean isEnabled();

    /**
     * Return the current orientation of the user
     * @return the current orientation
     */
    double getOrientation();


}
