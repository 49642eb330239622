/*
 * Empty marker contract returned by MarkerFactory.newPolygon.
 */
package com.fenvelin.libs.maps.markers;

public interface GPolygon {
}
