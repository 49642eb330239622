/*
 * Marker kinds: floating or flat, chosen through GMarker.setMarkerType.
 */
package com.fenvelin.libs.maps.markers;

public enum GMarkerType {
    FLOATING,
    FLAT
}
