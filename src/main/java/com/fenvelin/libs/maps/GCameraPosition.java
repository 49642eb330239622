/*
 * A camera state in which NaN and null mean "unset", so a request changes only the values filled
 * in.
 */
package com.fenvelin.libs.maps;

/**
 * Camera state of a map. As a request (animate, animateContinuous, setCameraPosition), a NaN value
 * or a null target keeps the map's current value, and a non-null bbox asks to frame that box.
 */
public class GCameraPosition {
	/**
	 * Null keeps the current target.
	 */
	public GLatLng target = null;
	/** zoom level, 0 = whole world */
	public double zoom = Double.NaN;
	/** tilt in degrees from the vertical */
	public double tilt = Double.NaN;
	/** bearing in degrees clockwise from north */
	public double orientation = Double.NaN;
	/**
	 * When set, frames this box instead of using target and zoom.
	 */
	public BBOX bbox = null;
}
