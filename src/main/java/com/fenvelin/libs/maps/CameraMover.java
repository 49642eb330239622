/*
 * Camera control that every map implementation provides. Callers can jump to a point (optionally
 * with a zoom), frame a box, change zoom absolutely or by steps, and set tilt and bearing. The
 * active map type can also be read.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.maps.maptypes.BaseMapType;

/**
 * Camera moves shared by the maps: position, extent, zoom, tilt and bearing.
 */
public interface CameraMover {

	void goTo(GLatLng position);

	void goTo(GLatLng position, double zoom);

	/**
	 * Frames the extent; the zoom is truncated to a whole level.
	 */
	void goTo(BBOX extent);

	void goTo(BBOX extent, boolean roundedZoom);

	void setZoom(double zoom);

	double getZoom();

	void zoomTo(double zoomLevel);

	void zoomIn();

	void zoomOut();

	void zoomStep(double step);

	void setTilt(double tilt);

	double getTilt();

	/** bearing in degrees clockwise from north */
	void setOrientation(double orientation);

	double getOrientation();

	BaseMapType getMapType();
}
