package com.fenvelin.libs.maps.impl.google.markers;

import com.fenvelin.libs.maps.markers.GPolygon;

/**
 * An implementation of a GPolygon for Google Map Engine.
 */
public class GooglePolygon implements GPolygon
{
}
