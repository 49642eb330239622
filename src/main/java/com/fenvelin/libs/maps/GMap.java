package com.fenvelin.libs.maps;

import com.fenvelin.libs.maps.anim.CameraAnimationFactory;
import com.fenvelin.libs.maps.layers.BaseOverlay;
import com.fenvelin.libs.maps.layers.OverlayFactory;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.markers.MarkerFactory;

/**
 * Provider-neutral map contract; implementations wrap a concrete mapping library behind these
 * calls.
 */
public interface GMap extends CameraMover {


    /**
     * Default zoom bounds; implementations may narrow them through setMinZoomLevel and
     * setMaxZoomLevel.
     */
    static public final float DEFAULT_MAX_ZOOM_LEVEL = 20f;
    static public final float DEFAULT_MIN_ZOOM_LEVEL = 0;

    /**
     * Not final, so this error code can be reassigned at runtime; listeners receive such codes
     * through onMapError.
     */
    static public int ERROR_UNKNOWN = 1000;


    /**
     * Set the object that will be use to get user's current location
     * @param locationSource the GLocationSource to be used for positionning
     */
    void setLocationSource(GLocationSource locationSource);

    /**
     * Get the object that will be use to get user's current location
     * @return the source of user's current location
     */
    GLocationSource getLocationSource();

    /**
     * Set the object that will be use to get user's current orientation
     * @param orientationSource the GOrientationSource to be used for orientation
     */
    void setOrientationSource(GOrientationSource orientationSource);

    /**
     * Get the object that will be use to get user's current orientation
     * @return the source of user's current orientation
     */
    GOrientationSource getOrientationSource();


    /**
     * Insert an overlay at a given position
     *
     * @param overlay:       overlay to add to the map
     * @param position       index in the overlay array
     */
    void insertOverlay(BaseOverlay overlay, int position);

    /**
     * Add an overlay to the map
     * @param overlay: overlay to add to the map
     */
    void addOverlay(BaseOverlay overlay);

    /**
     * Remove an overlay to the map
     * @param overlay: overlay to remove to the map
     */
    void removeOverlay(BaseOverlay overlay);

    /**
     * Remove an overlay from the map
     * @param position : the position of the overlay (=z-index)
     */
    void removeOverlayAt(int position);

    /**
     * Order matches the positions used by insertOverlay and removeOverlayAt.
     */
    BaseOverlay[] getOverlays();



    /**
     * Sets the type of the map.
     *
     * @param type the map type
     */
    void setMapType(BaseMapType type);


    BBOX getBBOX();


    /**
     * Get the coordinates of the center of the viewport
     * @return the coordinates
     *
     */
    GLatLng getCenter();


    /**
     * Set the coordinates of the center of the viewport
     * @param geoP the coordinates
     *
     */
    void setCenter(GLatLng geoP);

    /**
     * set paddings accounting for the UI elements over the map.
     * @param left
     * @param top
     * @param right
     * @param bottom
     *
     */
    public void setPadding(Integer left, Integer top, Integer right, Integer bottom);

    /**
     * get current position of the camera
     *
     * @return GCamera current position
     */
    public GCameraPosition getCameraPosition();


    /**
     * sets the current camera position
     * @param camera
     */
    public void setCameraPosition(GCameraPosition camera);

    /**
     * Returns the minimal zoom level for this map.
     * @return minimal zoom level
     */
    double getMinZoomLevel();

    /**
     * Sets the minimal zoom level for this map.
     * @param minZoomLevel minimal zoom level
     */
    void setMinZoomLevel(double minZoomLevel);

    /**
     * Returns the maximal zoom level for this map.
     * @return maximal zoom level
     */
    double getMaxZoomLevel();

    /**
     * Sets the maximal zoom level for this map.
     * @param maxZoomLevel maximal zoom level
     */
    void setMaxZoomLevel(double maxZoomLevel);



    GProjection getProjection();

    /**
     * @return the marker factory to create markers with the same API for any provider
     */
    public MarkerFactory getMarkerFactory();

    /**
     * @return the overlay factory to create overlays with the same API for any provider
     */
    public OverlayFactory getOverlayFactory();

    void clearAnimation();

    /**
     * Unlike animate, takes no duration; clearAnimation stops what these calls start.
     */
    void animateContinuous(GCameraPosition cameraPosition);

    void animate(GCameraPosition endCameraPosition, long durationMs);

    void animate(GCameraAnimation animation);

    /**Switch the map in animation mode
     * In animation mode, the markers are not displayed at the original position until further notice
     **/
    void startAnimationMode();

    /**Switch the map out of animation mode
     *
     */
    void stopAnimationMode();

    boolean isInAnimationMode();

    CameraAnimationFactory getCameraAnimationFactory();

    boolean isReady();

    boolean isUsable();

    Object getNative();

    Class getBaseClass();

    /**
     * Calls a provider method by name; the parameters must suit the underlying map object.
     */
    void execNative(String method, Object... params);

    void addListener(GMapListener listener);

    void removeListener(GMapListener listener);

    void refresh();

    void setTiltGesturesEnabled(boolean tiltGesturesEnabled);

    void setPanGesturesEnabled(boolean panGesturesEnabled);

    void setZoomGesturesEnabled(boolean zoomGesturesEnabled);

    void setRotateGesturesEnabled(boolean rotateGesturesEnabled);
}
