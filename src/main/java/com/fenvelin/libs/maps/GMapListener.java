package com.fenvelin.libs.maps;

import com.fenvelin.libs.maps.markers.GVectorObject;

/**
 * Interface that communicates the result of the underlying mapping lib, whatever it is (HERE, google, carto, mapbox...)
 */
public interface GMapListener {

    /**
     * Called for each camera change, whatever its cause; onUserInteractionOnMap reports whether
     * the user caused it.
     */
    public void onCameraChange(GCameraPosition newCameraPosition);

    /**
     * Invoked when the map's viewport has changed due to user interaction.
     *
     * @param interaction true if the change was caused by user interaction, else
     *         false.
     */
    public void onUserInteractionOnMap(boolean interaction);

    /**
     * Invoked when the map receives gesture tap.
     *
     * @param point coordinates of the tap.
     */
    public void onMapClick(GLatLng point);

    /**
     * Invoked when the user makes a "long press" on the map.
     *
     * @param point coordinates on which the user presses on the map.
     */
    public void onMapLongClick(GLatLng point);


    /**
     * Invoked when user clicks/taps on a marker.
     *
     * @param marker vector object (marker) that user touched/clicked.
     */
    public void onMarkerClick(GVectorObject marker);

    /**
     * Invoked when a marker is triggered.
     */
    public void onMarkerTrigger(GVectorObject marker);

    /**
     * Invoked when user clicks/taps on an info window, shown above a marker.
     *
     * @param marker vector object (marker) that user touched/clicked.
     */
    public void onInfoWindowClick(GVectorObject marker);

    /**
     * Invoked when starting dragging a marker.
     *
     * @param marker the marker being dragged.
     */
    public void onMarkerDragStart(GVectorObject marker);

    /**
     * Invoked when ending a marker drag operation.
     *
     * @param marker the marker that was dragged.
     */
    public void onMarkerDragEnd(GVectorObject marker);

    /**
     * Invoked when a marker is dragged to a different position.
     *
     * @param marker the marker being dragged.
     */
    public void onMarkerDrag(GVectorObject marker);

    /**
     * Invoked when device gps location changes
     *
     * @param location new location
     */
    public void onGPSLocationChange(android.location.Location location);

    /**
     * Invoked on map error
     *
     * @param messageID : error id
     */
    public void onMapError(int messageID);


    /**
     * Invoked on map loaded
     *
     */
    public void onMapLoaded();

    /**
     * Invoked when map is ready to be modified (overlays, predraw, ...)
     *
     */
    public void onMapReady();
}
