/*
 * Declares two no-argument callbacks: one for map updates after an interaction, one for map
 * readiness.
 */
package com.fenvelin.libs.maps.impl.google.ui;

public interface TouchWrapperListener {
    void onUpdateMapAfterUserInteraction();
    void onMapReady();
}
