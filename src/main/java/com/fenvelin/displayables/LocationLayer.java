/*
 * Draws the device position on the map: a rotatable cursor, an accuracy circle and three coloured
 * line markers. In debug mode with the "showDebugProjectionInfo" preference on, it adds markers
 * for the projected position, recently accepted GPS fixes and road-book samples. forceRefresh
 * reads the location manager, chooses between a live fix, the last known fix or hiding the cursor,
 * and passes the chosen point to setCurrentLocation, which moves everything. The layer listens to
 * its own map and reruns forceRefresh on every camera change; the other callbacks do nothing.
 */
package com.fenvelin.displayables;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.debug.Debug;
import com.fenvelin.displayables.store.DisplayableBitmapStore;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.libs.MercatorUtils;
import com.fenvelin.libs.maps.markers.GCircle;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GeoPointer;
import com.sity.R;

import java.util.ArrayList;
import java.util.Vector;

public class LocationLayer extends VectorLayer implements GMapListener {
    private GMapFragment mMapFragment;
    private GMap mMap;
    /**
     * Holds the last location given to setCurrentLocation; forceRefresh sets it back to null
     * whenever the manager is stopped.
     */
    private Location mCurLocation = null;
    /**
     * Created on the first debug refresh that has a projected position, and only moved after that.
     */
    private GMarker mGpsPositionProjectedMarker;
    /**
     * Holds one debug marker per accepted GPS position and is rebuilt whenever the count changes;
     * traceSample does the same for road-book samples.
     */
    private GMarker[] trace;
    private GMarker[] traceSample;
    private GMarker mMarker;
    private GCircle mCircle;
    private GLine mTrackRecorderAngle;
    private GLine mGPSAngle;
    private GLine mDirectionAngle;
    private GMarker mDirectionMarker;

    public LocationLayer( GMapFragment map) {
        // Markers are built before the layer registers as a listener, so the first onCameraChange
        // already finds them.
        mMapFragment = map;
        mMap = mMapFragment.getFenvelinMap();
        buildMarkers();
        mMap.addListener( this );
    }

    private void buildMarkers() {

        mMarker = mMap.getMarkerFactory().newMarker();
        mMarker.setIcon( DisplayableBitmapStore.drawGPSCursor(true) );
        // The same anchor is reapplied in forceRefresh after each icon swap, so change both places
        // together.
        mMarker.setAnchor( 0.5d, 0.6825f );
        mMarker.setZIndex( 300 );
        mMarker.setTitle("location");
        mMarker.setMarkerType( GMarkerType.FLAT );
        addMarker( mMarker );

        mCircle =  mMap.getMarkerFactory().newCircle();
        mCircle.setStrokeWidth(3);
        // Opaque blue outline; the radius is set later from each location's accuracy in metres.
        mCircle.setStrokeColor( Color.argb( 0xFF, 0, 0, 0xFF ) );
        addMarker( mCircle );

        mTrackRecorderAngle = mMap.getMarkerFactory().newLine();
        mTrackRecorderAngle.setStrokeColor( Color.BLUE );
        mTrackRecorderAngle.setStrokeWidth( 4 );
        // Each of the three lines starts as a two-point path from (0,0) to the point computeOffset
        // gives for 10 and 0; the lines differ only in colour.
        GLatLng pos = new GLatLng(0,0);
        GLatLng offset = MercatorUtils.computeOffset( pos, 10, 0 );
        GLatLngPath path = new GLatLngPath();
        path.addPoint( pos );
        path.addPoint( offset );
        mTrackRecorderAngle.setPath( path );
        addMarker( mTrackRecorderAngle );

        mGPSAngle = mMap.getMarkerFactory().newLine();
        mGPSAngle.setStrokeColor( Color.RED );
        mGPSAngle.setStrokeWidth( 4 );
        GLatLng gpsPos = new GLatLng(0,0);
        offset = MercatorUtils.computeOffset( gpsPos, 10, 0 );
        GLatLngPath gpsPath = new GLatLngPath();
        gpsPath.addPoint( gpsPos );
        gpsPath.addPoint( offset );
        mGPSAngle.setPath( gpsPath );
        addMarker( mGPSAngle );

        mDirectionAngle = mMap.getMarkerFactory().newLine();
        mDirectionAngle.setStrokeColor( Color.GREEN );
        mDirectionAngle.setStrokeWidth( 4 );
        GLatLng directionPos = new GLatLng(0,0);
        offset = MercatorUtils.computeOffset( directionPos, 10, 0 );
        GLatLngPath directionPath = new GLatLngPath();
        directionPath.addPoint( directionPos );
        directionPath.addPoint( offset );
        mDirectionAngle.setPath( directionPath );
        addMarker( mDirectionAngle );

    }

    public void setCurrentLocation( Location location ) {

        mCurLocation = location;
        float pixels50 = mMap.getProjection().metersPerPixel() * DPI.toPixels( 50 );
        float pixels75 = mMap.getProjection().metersPerPixel() * DPI.toPixels( 75 );

        // Cursor and circle centre on the same point; location and mCurLocation are the same
        // object here.
        mMarker.setPosition( new GLatLng( mCurLocation.getLatitude(), mCurLocation.getLongitude() ) );

        mCircle.setPosition( new GLatLng( mCurLocation.getLatitude(), mCurLocation.getLongitude() ) );
        // The last-fix paths pass accuracy 0, so in those cases the circle has zero radius.
        mCircle.setRadius( location.getAccuracy() );

        // Debug extras need both Debug.isDebug() and the preference; otherwise only the cursor and
        // circle move.
        if (Debug.isDebug()) {
            if (PreferencesManager.getInstance().getBooleanForPreference("showDebugProjectionInfo", false)) {
                ProjectionLocationManager projectionLocationManager = ProjectionLocationManager.getInstanceForPhoneAndTablet();
                GeoPointer gpGpsPositionCorrected = projectionLocationManager.getProjectedGeoPointer();
                // With no projected position, the marker is neither created nor moved and keeps
                // its last place.
                if (gpGpsPositionCorrected != null) {
                    GLatLng gpsPositionCorrected = new GLatLng( gpGpsPositionCorrected.getLatitude(), gpGpsPositionCorrected.getLongitude() );
                    if (mGpsPositionProjectedMarker == null) {
                        mGpsPositionProjectedMarker = mMap.getMarkerFactory().newMarker();
                        mGpsPositionProjectedMarker.setIcon( BitmapFactory.decodeResource( FenvelinApplication.getGlobalResources(), R.drawable.info ) );
                        mGpsPositionProjectedMarker.setAnchor( 0.85f, 1.0d );
                        mGpsPositionProjectedMarker.setPosition( gpsPositionCorrected );
                        mGpsPositionProjectedMarker.setZIndex( 500 );
                        addMarker( mGpsPositionProjectedMarker );
                    } else {
                        mGpsPositionProjectedMarker.setPosition( gpsPositionCorrected );
                    }
                }
                FenvelinLocationManager locationManager = FenvelinLocationManager.getInstance();
                // Positions come from the shared location manager, not from the location argument.
                ArrayList<GeoPointer> gpsPositions = locationManager.getLastAcceptedGpsPositions();
                if (gpsPositions != null) {
                    // Markers are rebuilt only when the count changes. For example, 5 markers and
                    // 7 positions remove the 5 and create 7 fresh ones; removeMarkers skips the
                    // null array on the first pass.
                    if (trace == null || trace.length != gpsPositions.size()) {
                        removeMarkers( trace );
                        int nbPosition = gpsPositions.size();
                        trace = new GMarker[nbPosition];
                        for (int i = 0; i < trace.length; i++) {

                            if (trace[i] == null) {
                                trace[i] = mMap.getMarkerFactory().newMarker();
                                trace[i].setIcon( BitmapFactory.decodeResource( FenvelinApplication.getGlobalResources(), R.drawable.black_point ) );
                                trace[i].setAnchor( 0.85f, 1.0d );
                                trace[i].setZIndex( 500 );
                                addMarker( trace[i] );
                            }
                        }
                    }
                }

                // Once gpsPositions is non-null, the block above has matched trace to its size, so
                // index i is valid in both.
                if (trace != null && gpsPositions != null) {
                    for (int i = 0; i < trace.length; i++) {
                        trace[i].setPosition( new GLatLng( gpsPositions.get(i).getLatitude(), gpsPositions.get(i).getLongitude() ) );
                    }
                }

                // Road-book samples get the same treatment, using the white_point icon instead of
                // black_point.
                Vector<GeoPointer> samples = RoadBookManager.getInstance().getSamples();

                if (samples != null) {

                    if (traceSample == null || traceSample.length != samples.size()) {
                        removeMarkers( traceSample );
                        traceSample = new GMarker[samples.size()];
                        for (int i = 0; i < traceSample.length; i++) {
                            if (traceSample[i] == null) {
                                traceSample[i] = mMap.getMarkerFactory().newMarker();
                                traceSample[i].setIcon( BitmapFactory.decodeResource( FenvelinApplication.getGlobalResources(), R.drawable.white_point ) );
                                traceSample[i].setAnchor( 0.85f, 1.0d );
                                traceSample[i].setZIndex( 500 );
                                addMarker( traceSample[i] );
                            }

                        }
                    }
                }
                // Positions are copied by index, one sample per marker, only when the sizes agree.
                if( traceSample != null && samples != null && samples.size() == traceSample.length ) {
                    for( int i=0; i<traceSample.length; i++ ) {
                        traceSample[i].setPosition( new GLatLng( samples.get(i).getLatitude(), samples.get(i).getLongitude() ) );
                    }
                }
            }
        }
    }

    /**
     * Removes the debug markers of an earlier refresh, if there were any.
     */
    private void removeMarkers( GMarker[] markers ) {
        if (markers != null) {
            for (GMarker old : markers) {
                removeMarker( old );
            }
        }
    }

    /**
     * Wraps the point in a Location with provider "Fenvelin", so both overloads share one drawing
     * path.
     */
    public void setCurrentLocation( GLatLng latLng, float accuracy ) {

        Location l = new Location( "Fenvelin" );
        l.setLatitude( latLng.getLatitude() );
        l.setLongitude( latLng.getLongitude() );
        l.setAccuracy( accuracy );
        setCurrentLocation( l );

    }

    /**
     * The orientation value (compass)
     * @param orientation
     */
    public void setCurrentOrientation( float orientation ) {

        if( mMarker != null ) {
            // Rotates only the cursor; the circle and lines are unaffected.
            mMarker.setRotation( orientation );
        }
    }

    @Override
    public void onCameraChange( GCameraPosition cameraPosition ) {

        // Redrawing on camera moves refreshes the cursor without a new fix and, in debug mode,
        // rereads the trace sources.
        forceRefresh();
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onMapLongClick( GLatLng latLng ) {

    }

    @Override
    public void onMapClick( GLatLng latLng ) {

    }

    @Override
    public void onUserInteractionOnMap( boolean interacting ) {

    }

    @Override
    public void onMapError( int statusCode ) {

    }

    @Override
    public void onGPSLocationChange( Location newLocation ) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {

    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject marker) {
        // Do nothing
    }

    @Override
    public void onMarkerClick(GVectorObject marker) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject marker) {

    }

    public void clear() {

        // Removes only the cursor and circle; the lines and debug markers stay on the layer.
        removeMarker( mMarker );
        removeMarker( mCircle );

    }

    public void forceRefresh() {

        FenvelinLocationManager manager = FenvelinLocationManager.getInstance();

        // When started, a live fix draws the active cursor with real accuracy. Otherwise the last
        // fix draws the inactive cursor with accuracy 0, and with neither, both cursor and circle
        // are hidden.
        if( manager.isStarted() ) {
            if (manager.isLocationValid()) {

                // Auto-zoom happens at most once per start. At zoom 12, the first valid fix moves
                // the map to zoom 16 and sets the flag. At zoom 17 it is skipped without setting
                // the flag, so a later fix while below 16 still triggers it.
                if (!PreferencesManager.getInstance().getBooleanForPreference("LocationLayer_foundLocation") && mMap.getZoom() < 16) {
                    mMap.goTo(new GLatLng(manager.getLatitude(), manager.getLongitude()), 16);
                    // Prevent for going there again
                    PreferencesManager.getInstance().putBooleanForPreference("LocationLayer_foundLocation", true);
                }

                Location l = new Location("Fenvelin");
                l.setLatitude(manager.getLatitude());
                l.setLongitude(manager.getLongitude());
                l.setAccuracy((float) manager.getAccuracy());

                setCurrentLocation(l);

                mMarker.setVisible( true );
                mCircle.setVisible( true );
                // The icon is redrawn on each refresh because the last-fix branches switch it to
                // the inactive style.
                mMarker.setIcon( DisplayableBitmapStore.drawGPSCursor(true) );
                mMarker.setAnchor( 0.5d, 0.6825f );

            } else if( manager.isLastLocationValid() ) {

                Location l = new Location("Fenvelin");
                l.setLatitude(manager.getLastlatitude());
                l.setLongitude(manager.getLastlongitude());
                l.setAccuracy( 0 );
                setCurrentLocation(l);

                mMarker.setVisible( true );
                mCircle.setVisible( true );
                mMarker.setIcon( DisplayableBitmapStore.drawGPSCursor(false) );
                mMarker.setAnchor( 0.5d, 0.6825f );

            } else {

                mMarker.setVisible( false );
                mCircle.setVisible( false );

            }

        } else {

            // When stopped, the last fix is shown only if the "display_last_position_gps_off"
            // preference is on.
            if( manager.isLastLocationValid() && PreferencesManager.getInstance().getBooleanForPreference("display_last_position_gps_off") ) {

                Location l = new Location("Fenvelin");
                l.setLatitude(manager.getLastlatitude());
                l.setLongitude(manager.getLastlongitude());
                l.setAccuracy( 0 );
                setCurrentLocation(l);

                mMarker.setVisible( true );
                mCircle.setVisible( true );
                mMarker.setIcon( DisplayableBitmapStore.drawGPSCursor( false ) );
                mMarker.setAnchor( 0.5d, 0.6825f );

            } else {

                mMarker.setVisible( false );
                mCircle.setVisible( false );

            }

            // This is cleared even after setCurrentLocation above, so getCurrentLocation returns
            // null while stopped even though the cursor may still show.
            mCurLocation = null;
            // Resetting the flag lets the next start zoom to its first fix again.
            PreferencesManager.getInstance().putBooleanForPreference( "LocationLayer_foundLocation", false );
        }

    }

    public GLatLng getCurrentLocation() {

        // Returns a new GLatLng on each call, or null when no location is current.
        return mCurLocation == null ? null : new GLatLng( mCurLocation.getLatitude(), mCurLocation.getLongitude() );
    }

    private static float pixelsToMeters( GMapFragment fragment, GMap map, int pixels ) {

        // Sets the screen width in pixels against the ground distance from xmin to xmax, measured
        // along the bbox.ymin latitude.
        int distanceInPixels = fragment.getView().getWidth();

        BBOX bbox = map.getBBOX();
        double ymiddle = bbox.ymin;
        GLatLng middleLeft = new GLatLng( ymiddle, bbox.xmin );
        GLatLng middleRight = new GLatLng( ymiddle, bbox.xmax );
        double distanceInMeters = GeoUtils.distanceBetween( middleLeft.getLatitude(), middleLeft.getLongitude(), middleRight.getLatitude(), middleRight.getLongitude() );
        // ratio is pixels per metre: 1080 px over 2160 m gives 0.5, so an input of 100 returns 50.
        double ratio = distanceInPixels / distanceInMeters;
        float meters = (float) ( pixels * ratio );
        return meters;
    }
}
