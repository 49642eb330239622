/*
 * Adapts the library's GMap abstraction onto a Google Maps Android GoogleMap, with a
 * TouchableWrapper reporting touch and layout state. The class registers itself for the native
 * camera, click, long-click, load, marker-drag, marker-click, info-window and location events,
 * converts native types through GoogleConverter, and forwards them to the registered
 * GMapListeners. Camera moves, animations, native calls and padding requested before isReady are
 * queued as a method name plus arguments and replayed by reflection in the first successful
 * onMapReady. With a null GoogleMap most methods return early or give zero or null defaults, and
 * the constructor shows the Play services error dialog. Zoom bounds combine the map type's range
 * with stored overrides, and onCameraChange clamps to them once a delayed flag is set.
 */
package com.fenvelin.libs.maps.impl.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraAnimation;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLocationSource;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.GOrientationSource;
import com.fenvelin.libs.maps.GProjection;
import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.maps.anim.CameraAnimationFactory;
import com.fenvelin.libs.maps.impl.google.layers.GoogleOverlayFactory;
import com.fenvelin.libs.maps.impl.google.layers.GoogleTileOverlay;
import com.fenvelin.libs.maps.impl.google.layers.GoogleVectorOverlay;
import com.fenvelin.libs.maps.impl.google.maptypes.GoogleMapType;
import com.fenvelin.libs.maps.impl.google.markers.GoogleMarkerFactory;
import com.fenvelin.libs.maps.impl.google.ui.TouchWrapperListener;
import com.fenvelin.libs.maps.impl.google.ui.TouchableWrapper;
import com.fenvelin.libs.maps.impl.google.util.GoogleConverter;
import com.fenvelin.libs.maps.layers.BaseOverlay;
import com.fenvelin.libs.maps.layers.OverlayFactory;
import com.fenvelin.libs.maps.layers.TileLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.maps.markers.MarkerFactory;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FenvelinMapGoogle implements GMap, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, TouchWrapperListener {

	/**
	 * Tile overlay that draws a non-Google base map; setMapType removes and recreates it each time
	 * such a type is chosen.
	 */
	private TileOverlay 					mBackMapTileOverlay;
	/**
	 * Created on the first non-Google map type and then retargeted; getMapType reads the current
	 * custom type back from it when the native type is NONE.
	 */
	private BackMapTileProvider 			mBackMapTileProvider;
	/**
	 * Overlays in insertion order; addOverlay appends at the end, insertOverlay uses the given
	 * index.
	 */
	private ArrayList<BaseOverlay> 			mOverlays	= new ArrayList<BaseOverlay>();
	private GoogleMap 						mMapInstance;
	private MapFragment 					mMapFragment;
	private Context 						mContext;
	/**
	 * Lower zoom bound: getMinZoomLevel returns the larger of this and the map type's minimum, so
	 * the default 0 restricts nothing.
	 */
	private float 							mMinZoomLevelOverride = 0;
	/**
	 * Upper zoom bound: getMaxZoomLevel returns the smaller of this and the map type's maximum,
	 * e.g. a type maximum of 21 is reported as 20.
	 */
	private float 							mMaxZoomLevelOverride = 20;
	/**
	 * Queued calls, each a HashMap holding a "method" String and a "params" Object[]; onMapReady
	 * replays them and then sets this to null.
	 */
	private ArrayList<HashMap> 				mStartupExecutions = new ArrayList<HashMap>();
	private ArrayList<GMapListener> 		mListeners = new ArrayList<GMapListener>(); 
    /**
     * Passed to onMapError when Play services report a problem; 1000 is sent when they report
     * SUCCESS while the map is still null.
     */
    public final static int 				ERROR_NO_GOOGLE_PLAY_SERVICES = 2000;

	/**
	 * Request code handed to the Play services error dialog.
	 */
	public final static int 				REQUEST_NO_GOOGLE_PLAY_SERVICES_AVAILABLE = 5679;
	private TouchableWrapper 				mTouchView;
	/**
	 * Searched by both findMarker overloads; getMarkers returns this live list, not a copy.
	 */
	private ArrayList<GVectorObject> 		mMarkers = new ArrayList<GVectorObject>();
	/**
	 * Camera target recorded in onMapReady right after moving to (0, 0); in this class it is only
	 * logged.
	 */
	private PointF 							mOffsetBug;
	private GOrientationSource 				mOrientationSource;
	private GLocationSource 				mLocationSource;
	/**
	 * Native adapter built from mOrientationSource; replaced, with remove() on the old one, by
	 * setOrientationSource.
	 */
	private GoogleOrientationSource 		mNativeOrientationSource;
	private GoogleLocationSource 			mNativeLocationSource;
	/**
	 * Stopped by clearAnimation when it is non-null.
	 */
	private GCameraAnimation 				mCurrentComplexAnimation = null;
	/**
	 * Turned on 500 ms after the first ready call; until then onCameraChange does not clamp the
	 * zoom.
	 */
	private boolean 						mCameraChangeZoomCorrectionEnabled = false;
	private GLatLng mLastPosition;
	/**
	 * Accumulated target camera for animateContinuous; cleared by clearAnimation and replaced on
	 * untouched camera changes by a position that has no target.
	 */
	private GCameraPosition mContinousPosition;

	public FenvelinMapGoogle(MapFragment mapFragment, GoogleMap instance, TouchableWrapper touchView) {
		mMapFragment = mapFragment;
		// The fragment's activity is kept as the context; warnGoogleMapError casts it to Activity
		// for the dialog.
		mContext = mapFragment.getActivity();
		mMapInstance = instance;
		mTouchView = touchView;
		mTouchView.setListener(this);
		mStartupExecutions = new ArrayList<HashMap>();
		if(mMapInstance == null){
			warnGoogleMapError();
		}else{
			// Callbacks are registered only when a native map exists; otherwise the error path
			// runs instead.
			instance.setOnCameraChangeListener(this);
			instance.setOnInfoWindowClickListener(this);
			instance.setOnMapClickListener(this);
			instance.setOnMapLoadedCallback(this);
			instance.setOnMapLongClickListener(this);
			instance.setOnMarkerDragListener(this);
			instance.setOnMyLocationChangeListener(this);
			instance.setOnMarkerClickListener(this);
			// Built-in my-location layer, its button, zoom controls, compass, buildings and indoor
			// maps are all switched off here.
			mMapInstance.setMyLocationEnabled(false);		
			mMapInstance.getUiSettings().setMyLocationButtonEnabled(false);
			
			mMapInstance.getUiSettings().setZoomControlsEnabled(false);
			mMapInstance.getUiSettings().setCompassEnabled(false);
			
			mMapInstance.setBuildingsEnabled(false);
			mMapInstance.setIndoorEnabled(false);
			

		}
	}

	
	/**
	 * Shows the Google Play services error dialog when the services are unavailable
	 * and notifies the listeners of the map error
	 */

	private void warnGoogleMapError() {
		int erroCode = GooglePlayServicesUtil
		.isGooglePlayServicesAvailable(mContext);

		// This is only reached with a null map, so SUCCESS here means services are present but the
		// map still could not be created.
		if (erroCode != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(erroCode,
					(Activity) mContext, REQUEST_NO_GOOGLE_PLAY_SERVICES_AVAILABLE);
			// Not cancelable, so the user has to act on the dialog rather than dismiss it.
			errorDialog.setCancelable(false);
			errorDialog.show();
			for(GMapListener l : mListeners){
				l.onMapError( ERROR_NO_GOOGLE_PLAY_SERVICES);
			}
		}else{
			
			for(GMapListener l : mListeners){
				l.onMapError(1000);
			}
		}
	}


	@Override
	public Object getNative() {
		return mMapInstance;
	}

	@Override
	public BBOX getBBOX() {
		// Without a map an all-zero box is returned rather than null.
		if(mMapInstance == null) return new BBOX(0.0,0.0,0.0,0.0);
		LatLngBounds bounds = mMapInstance.getProjection().getVisibleRegion().latLngBounds;
		BBOX result = GoogleConverter.BBOXFromLatLngBounds(bounds);
		return result;
	}



	@Override
	public GLatLng getCenter() {
		return mMapInstance == null ? new GLatLng(0, 0) : GoogleConverter.GLatLngFromLatLng(mMapInstance.getCameraPosition().target);
	}

	@Override
	public double getMinZoomLevel() {
		if(mMapInstance == null) return 0;
		double zoom;
		// Google map types take the native minimum; any other BaseMapType supplies its own range.
		// Example: a type minimum of 3 with an override of 5 gives 5.
		if(getMapType() instanceof GoogleMapType){
			zoom = mMapInstance.getMinZoomLevel();
		}else{
			BaseMapType bmt = (BaseMapType) getMapType();
			zoom = bmt.getMinZoomLevel();
		}
		if(mMinZoomLevelOverride > zoom){
			zoom = mMinZoomLevelOverride;
		}	
		return zoom;
	}

	@Override
	public void setMinZoomLevel(double zoom) {
		if(mMapInstance == null) return;
		// Only stored; the camera is not moved now, the bound applies through getMinZoomLevel and
		// the clamping in onCameraChange.
		mMinZoomLevelOverride = (float) zoom;
	}

	@Override
	public double getMaxZoomLevel() {
		if(mMapInstance == null) return 0;
		double zoom;
		// Same split as getMinZoomLevel, but the override can only lower the result.
		if(getMapType() instanceof GoogleMapType){
			zoom =  mMapInstance.getMaxZoomLevel();
		}else{
			BaseMapType bmt = (BaseMapType) getMapType();
			zoom = bmt.getMaxZoomLevel();
		}
		if(mMaxZoomLevelOverride < zoom){
			zoom = mMaxZoomLevelOverride;
		}
		return zoom;
	}

	@Override
	public void setMaxZoomLevel(double zoom) {
		if(mMapInstance == null) return;
		// Only stored, like setMinZoomLevel.
		mMaxZoomLevelOverride = (float) zoom;	
	}

	@Override
	public void setMapType(BaseMapType baseMapType) {
		if(mMapInstance == null) return;
		// Google types become native map type constants and the native tiles draw the base map.
		if(baseMapType instanceof GoogleMapType){
			GoogleMapType gmt = (GoogleMapType) baseMapType;
			if(gmt == GoogleMapType.ROADMAP){
				mMapInstance.setMapType(GoogleMap.MAP_TYPE_NORMAL );
			}else if(gmt == GoogleMapType.SATELLITE){
				mMapInstance.setMapType(GoogleMap.MAP_TYPE_SATELLITE );
			}else if(gmt == GoogleMapType.SATELLITE){
				mMapInstance.setMapType(GoogleMap.MAP_TYPE_SATELLITE );
			}else if(gmt == GoogleMapType.HYBRID){
				mMapInstance.setMapType(GoogleMap.MAP_TYPE_HYBRID );
			}else if(gmt == GoogleMapType.TERRAIN){
				mMapInstance.setMapType(GoogleMap.MAP_TYPE_TERRAIN );
			}
		}else{
			// Non-Google types switch native tiles off and draw through a tile overlay backed by
			// BackMapTileProvider.
			mMapInstance.setMapType(GoogleMap.MAP_TYPE_NONE);
			
			// Dispose of previous backmaptileoverlay
			if(mBackMapTileOverlay != null){
				mBackMapTileOverlay.remove();
				mBackMapTileOverlay = null;
			}
			// The provider is reused across changes, so getMapType can still report the current
			// custom type.
			if(mBackMapTileProvider == null){
				mBackMapTileProvider = new BackMapTileProvider(baseMapType);
			}else{
				mBackMapTileProvider.setBaseMapType(baseMapType);
			}
			TileOverlayOptions options = new TileOverlayOptions().tileProvider(mBackMapTileProvider);
			mBackMapTileOverlay = mMapInstance.addTileOverlay(options);
			mBackMapTileOverlay.setZIndex(0);
			
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class getBaseClass() {
		return FenvelinMapGoogle.class;
	}

	@Override
	public void setZoom(double zoom) {
		if(mMapInstance == null) return;
		mMapInstance.moveCamera(CameraUpdateFactory.zoomTo((float) zoom));		
	}

	@Override
	public double getZoom() {
		return mMapInstance == null ? 0 :  mMapInstance.getCameraPosition().zoom;
	}

	@Override
	public BaseMapType getMapType() {
		BaseMapType result = null;
		if(mMapInstance != null){
			int mapType = mMapInstance.getMapType();
			// Inverse of setMapType; NONE means a custom base map held by the provider, and
			// unrecognised constants leave null.
			switch(mapType){
			case GoogleMap.MAP_TYPE_NONE:
				result = mBackMapTileProvider.getBaseMapType();
				break;
			case GoogleMap.MAP_TYPE_NORMAL:
				result = GoogleMapType.ROADMAP;
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				result = GoogleMapType.SATELLITE;
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				result = GoogleMapType.HYBRID;
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				result = GoogleMapType.TERRAIN;
				break;
			}
		}
		return result;
	}

	@Override
	public void addOverlay(BaseOverlay overlay) {
		insertOverlay(overlay, mOverlays.size());
	}


	@Override
	public void insertOverlay(BaseOverlay overlay, int position) {
		if(mMapInstance == null) return;
		if(overlay instanceof TileLayer){
			TileLayer tl = (TileLayer) overlay;
			mOverlays.add(position, overlay);
			tl.setMap(this);
		}else if(overlay instanceof VectorLayer){
			VectorLayer vl = (VectorLayer) overlay;
			GoogleVectorOverlay glOverlay = (GoogleVectorOverlay) vl.getNative();
			// Each marker of a vector layer is attached to this map before the layer itself is.
			for(int i=0; i<vl.getMarkers().size();i++){
				vl.getMarkers().get(i).setMap(this);
			}
			mOverlays.add(position, overlay);
			vl.setMap(this);
		}else{
			// Overlays that are neither tile nor vector layers are rejected.
			throw new NotYetSupportedException();
		}
	}


	@Override
	public void removeOverlay(BaseOverlay overlay) {
		if(mMapInstance == null) return;
		if(overlay instanceof TileLayer){
			TileLayer tl = (TileLayer) overlay;
			// The native TileOverlay is removed from the map, the wrapper's reference is cleared,
			// and only then is the layer detached.
			GoogleTileOverlay glOverlay = (GoogleTileOverlay) tl.getNative();
			TileOverlay to = (TileOverlay) glOverlay.getNative();
			to.remove();
			glOverlay.setTileOverlay(null);
			mOverlays.remove(overlay);
			tl.setMap(null);
		}else if(overlay instanceof VectorLayer){
			VectorLayer vl = (VectorLayer) overlay;
			GoogleVectorOverlay glOverlay = (GoogleVectorOverlay) vl.getNative();
			// Markers are detached before the layer, mirroring insertOverlay.
			for(int i=0; i<vl.getMarkers().size();i++){
				vl.getMarkers().get(i).setMap(null);
			}
			mOverlays.remove(overlay);
			vl.setMap(null);
		}else{
			throw new NotYetSupportedException();
		}
	}

	@Override
	public void removeOverlayAt(int pos) {
		// The index refers to mOverlays; out-of-range values throw before anything is removed.
		BaseOverlay overlay = mOverlays.get(pos);
		removeOverlay(overlay);
	}

	@Override
	public BaseOverlay[] getOverlays() {
		// Returns a snapshot array, unlike getOverlaysVector which hands out the live list.
		BaseOverlay[] result = new BaseOverlay[mOverlays.size()];
		return mOverlays.toArray(result);
	}
	
	@Deprecated
	public ArrayList<BaseOverlay> getOverlaysVector() {
		return mOverlays;
	}	

	@Override
	public void setCenter(GLatLng newCenter) {
		goTo(newCenter);
	}



	@Override
	public void goTo(GLatLng newPosition) {
		if(mMapInstance == null) return;
		// Before the layout is ready the call is queued and replayed with the same argument by
		// onMapReady.
		if(!isReady()){
			storeMethodCall("goTo", newPosition);
		}else{
			// Only the target changes; zoom, tilt and bearing stay as they are.
			LatLng nativeObj = new LatLng(newPosition.getLatitude(), newPosition.getLongitude());
			mMapInstance.moveCamera(CameraUpdateFactory.newLatLng(nativeObj ));
			mLastPosition = newPosition;
		}
	}

	@Override
	public void goTo(GLatLng newPosition, double zoom) {
		if(mMapInstance == null) return;
		if(!isReady()){
			// The zoom is boxed to Double in the queue; exec maps it back to double so this
			// overload is found on replay.
			storeMethodCall("goTo", newPosition, zoom);
		}else{
			LatLng nativeObj = new LatLng(newPosition.getLatitude(), newPosition.getLongitude());
			mMapInstance.moveCamera(CameraUpdateFactory.newLatLngZoom(nativeObj, (float) zoom ));
			mLastPosition = newPosition;
		}
	}



	@Override
	public void goTo(BBOX extent) {
		goTo(extent, true);
	}
	@Override
	public void goTo(BBOX extent, boolean roundedZoom) {
		if(mMapInstance == null) return;
		// Queued with the box only, so replay goes through goTo(BBOX) and uses rounded zoom.
		if(!isReady()){
			storeMethodCall("goTo", extent);
		}else{
			// BBOX x values are longitudes and y values latitudes, so (ymin, xmin) is the
			// south-west corner.
			LatLng southWest = new LatLng(extent.ymin, extent.xmin);
			LatLng northEast = new LatLng(extent.ymax, extent.xmax);
			LatLngBounds bounds = new LatLngBounds(southWest, northEast);
			// Fits the box with 50 pixels of padding on each side.
			mMapInstance.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			mLastPosition = getCameraPosition().target;
			// The cast truncates, so a fitted zoom of 12.7 becomes 12 and the whole box stays
			// visible.
			if(roundedZoom){
				this.setZoom((int)getZoom());
			}
		}
	}

	@Override
	public void animate(GCameraAnimation mca) {
		
	}
	
	@Override
	public void animate(GCameraPosition mca, long duration) {
		if(mMapInstance == null) return;
		if(!isReady()){
			// The duration is boxed to Long in the queue; exec maps it back to long for the
			// lookup.
			storeMethodCall("animate", mca, duration);
		}else{
			// A bounding box takes precedence over every other field, fitted with 10 pixels of
			// padding.
			if(mca.bbox != null){
				LatLngBounds bounds = GoogleConverter.LatLngBoundsFromBBOX(mca.bbox);
				mMapInstance.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10), (int) duration, null);
			}else{
				CameraPosition cp = mergeCameraPosition(mca);
				mMapInstance.animateCamera(CameraUpdateFactory.newCameraPosition( cp ), (int) duration, null);
			}
		}
	}
	
	/**
	 * Starts from the current camera; NaN numbers and a null target keep the current value.
	 * Example: zoom NaN and tilt 30 change only the tilt.
	 */
	private CameraPosition mergeCameraPosition(GCameraPosition gcp){
		CameraPosition.Builder b = CameraPosition.builder(mMapInstance.getCameraPosition());
		if(!Double.isNaN(gcp.orientation)){
			b.bearing((float) gcp.orientation);
		}
		if(!Double.isNaN(gcp.tilt)){
			b.tilt((float) gcp.tilt);
		}
		if(!Double.isNaN(gcp.zoom)){
			b.zoom((float) gcp.zoom);
		}
		if(gcp.target != null){
			b.target(GoogleConverter.LatLngFromGLatLng(gcp.target));
		}
		return b.build();
	}

	@Override
	public MarkerFactory getMarkerFactory() {
		// A new factory bound to the native map is returned on each call.
		MarkerFactory factory = new GoogleMarkerFactory(mMapInstance);
		return factory;
	}
	
	@Override
	public CameraAnimationFactory getCameraAnimationFactory() {
		throw new NotYetSupportedException();
	}

	@Override
	public OverlayFactory getOverlayFactory() {
		return new GoogleOverlayFactory(mMapInstance);
	}



	@Override
	public void zoomIn() {
		zoomStep(1);

	}

	@Override
	public void zoomOut() {
		zoomStep(-1);
	}

	@Override
	public void zoomStep(double step) {
		if(mMapInstance == null) return;
		double zf = getZoom();
		// Rounds to the nearest whole level and then adds the truncated step: 12.6 with step 1
		// gives 14, and a step of 1.5 adds 1.
		int zi = Math.round((float) zf);
		zi += (int) step;
		mMapInstance.moveCamera(CameraUpdateFactory.zoomTo(zi));
	}

	@Override
	public void zoomTo(double zoomLevel) {
		setZoom(zoomLevel);
	}

	@Override
	public void setTilt(double tilt) {
		if(mMapInstance == null) return;
		CameraPosition cp = mMapInstance.getCameraPosition();
		// The builder copies the current camera, so only the tilt changes.
		CameraPosition cp2 = new CameraPosition.Builder(cp).tilt((float) tilt).build();
		mMapInstance.moveCamera(CameraUpdateFactory.newCameraPosition(cp2));		
	}

	@Override
	public double getTilt() {
		if(mMapInstance == null) return 0;
		Float tiltAsNullable = mMapInstance.getCameraPosition().tilt;
		return tiltAsNullable == null ? 0 : mMapInstance.getCameraPosition().tilt;	
	}

	@Override
	public void setOrientation(double orientation) {
		if(mMapInstance == null) return;
		CameraPosition cp = mMapInstance.getCameraPosition();
		LatLng nativeObj = cp.target;
		// Copies the current camera and changes only the bearing.
		CameraPosition cp2 = new CameraPosition.Builder(cp).bearing((float) orientation).target(nativeObj).build();
		mMapInstance.moveCamera(CameraUpdateFactory.newCameraPosition(cp2));		
	}

	@Override
	public double getOrientation() {
		return mMapInstance == null ? 0 : mMapInstance.getCameraPosition().bearing;
	}

	@Override
	public GCameraPosition getCameraPosition() {
		// Null without a map; the bbox field is left unset.
		GCameraPosition cp;
		if(mMapInstance == null){
			cp = null;
		}else{
			cp = new GCameraPosition();
			cp.orientation = getOrientation();
			cp.tilt = getTilt();
			cp.zoom = getZoom();
			cp.target = getCenter();
		}
		return cp;
	}

	@Override
	public void setCameraPosition(GCameraPosition pos) {
		if(mMapInstance == null) return;
		// Moves immediately, with no queueing before the map is ready.
		CameraPosition finalCamera = mergeCameraPosition(pos);
		mMapInstance.moveCamera(CameraUpdateFactory.newCameraPosition(finalCamera));

	}

	@Override
	public void addListener(GMapListener l) {
		// An ArrayList allows duplicates, so a listener added twice is notified twice.
		mListeners.add(l);
	}

	@Override
	public void removeListener(GMapListener l) {
		mListeners.remove(l);
	}
	
	public ArrayList<GVectorObject> getMarkers(){
		return mMarkers;
	}

	private GVectorObject findMarker(Marker m) {
		GVectorObject gmc;
		// Native markers are matched by their id against each object's unique id in a linear scan;
		// null when none matches.
		String elID = m.getId();
		for(int i=0; i<mMarkers.size();i++){
			String uniqueID = mMarkers.get(i).getUniqueID();
			if(uniqueID.equals(elID)){
				gmc = mMarkers.get(i);
				return gmc;
			}
		}
		return null;
	}
	
    private GVectorObject findMarker(LatLng latLng) {
    	// Returns the first clickable GMarker within 30 dp of the point, converted to metres.
    	// Example: density 2 and 1.5 m per pixel give 60 pixels, so 90 m.
    	float dpi = mMapFragment.getActivity().getResources().getDisplayMetrics().density;

		for(int i=0; i<mMarkers.size();i++){
			GVectorObject gvo = mMarkers.get(i);
			if(gvo instanceof GMarker){
				GMarker marker = (GMarker) gvo;
				if(marker.isClickable()){
					marker.getUniqueID();
					LatLng pos =GoogleConverter.LatLngFromGLatLng(marker.getPosition());
					double distance = GeoUtils.distanceBetween(pos.latitude, pos.longitude, latLng.latitude,  latLng.longitude);
					if(distance < getProjection().metersPerPixel() * (dpi * 30)){
						return marker;
					}
				}
			}
		}
		return null;
	}
    

	@Override
	public void onMapLongClick(LatLng point) {
		for(GMapListener l : mListeners){
			l.onMapLongClick(GoogleConverter.GLatLngFromLatLng(point));
		}
		
	}

	@Override
	public void onMapLoaded() {
		for(GMapListener l : mListeners){
			l.onMapLoaded();
		}

		
	}

	@Override
	public void onMapClick(LatLng point) {
		for(GMapListener l : mListeners){
			l.onMapClick(GoogleConverter.GLatLngFromLatLng(point));
		}
		
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Clicks on markers not in mMarkers are ignored; each listener gets the info-window click
		// and then the trigger.
		GVectorObject gmarker = findMarker(marker);
		if(gmarker == null) return;
		for(GMapListener l : mListeners){
			l.onInfoWindowClick(gmarker);
			l.onMarkerTrigger(gmarker);
		}
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		GVectorObject gmarker = findMarker(marker);
		// The result goes back to Google Maps: true consumes the click, false lets the map run its
		// default marker behaviour.
		return gmarker == null ? false : onMarkerClick(gmarker);
	}
	
	private boolean onMarkerClick(GVectorObject gmarker) {
		boolean showCallout = false;
		// Listeners hear about every click first, whatever happens after.
		for(GMapListener l : mListeners){
			l.onMarkerClick(gmarker);
		}
		if(gmarker instanceof GMarker){
			GMarker gm = (GMarker) gmarker;
			// A click on a non-clickable marker is retargeted to a clickable one within touch
			// range of its position. If none is found, the recursion receives null, listeners get
			// onMarkerClick(null), and false is returned.
			if(!gm.isClickable()){
				GVectorObject m2 = findMarker(GoogleConverter.LatLngFromGLatLng(gm.getPosition()));
				showCallout = onMarkerClick(m2);
			}else{
				// The trigger fires straight away only for markers without a callout.
				if(!gm.isCalloutEnabled()){
					for(GMapListener l : mListeners){
						l.onMarkerTrigger(gmarker);
					}
				}
				// Without auto-pan the callout is shown here and true suppresses the native
				// default; with auto-pan, false leaves the move to the map.
				if(!gm.isAutoPan()){
					if(gm.isCalloutEnabled()){
						gm.showCallout();
					}
					showCallout = true;
				}
	           
			}
		}	
		
		return showCallout;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// Drag events for markers not in mMarkers are dropped.
		GVectorObject gmarker = findMarker(marker);
		if(gmarker == null) return;
		for(GMapListener l : mListeners){
			l.onMarkerDrag(gmarker);
		}	
		
	}


	@Override
	public void onMarkerDragEnd(Marker marker) {
		GVectorObject gmarker = findMarker(marker);
		if(gmarker == null) return;
		for(GMapListener l : mListeners){
			l.onMarkerDragEnd(gmarker);
		}
	}


	@Override
	public void onMarkerDragStart(Marker marker) {
		GVectorObject gmarker = findMarker(marker);
		if(gmarker == null) return;
		for(GMapListener l : mListeners){
			l.onMarkerDragStart(gmarker);
		}
		
	}
	
	@Override
	public void onMyLocationChange(Location location) {
		for(GMapListener l : mListeners){
			// The platform Location is passed through without conversion.
			l.onGPSLocationChange(location);
		}
		
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		// Clamping runs only after the delayed flag is set. Example: with a maximum of 18, a pinch
		// to 19.2 calls setZoom(18), which moves the camera and calls this again.
		if(isReady() && mCameraChangeZoomCorrectionEnabled){
			if(cp.zoom > getMaxZoomLevel()){
				setZoom(getMaxZoomLevel());
			}
			if(cp.zoom < getMinZoomLevel()){
				setZoom(getMinZoomLevel());
			}
		}
		
		// Reads the map's camera after any clamping, not the position passed in.
		mLastPosition = GoogleConverter.GLatLngFromLatLng(mMapInstance.getCameraPosition().target);

		// While the map is touched listeners are not told; onUpdateMapAfterUserInteraction reports
		// when the interaction ends.
		if(!mTouchView.isMapTouched()){
			GCameraPosition gcp = new GCameraPosition();
			gcp.orientation = cp.bearing;
			gcp.tilt = cp.tilt;
			gcp.zoom = cp.zoom;
			mContinousPosition = gcp;
			for(GMapListener l : mListeners){
				l.onCameraChange(gcp);
			}
		}
		
	}

	@Override
	public void setLocationSource(GLocationSource source) {
		if(mMapInstance == null) return;
		mLocationSource = source;
		// The old adapter is removed before the new one is built, so only one feeds the map.
		if(mNativeLocationSource != null){
			mNativeLocationSource.remove();
		}
		
		mNativeLocationSource = new GoogleLocationSource(mMapInstance, mLocationSource);
		mMapInstance.setLocationSource(mNativeLocationSource);
	}

	@Override
	public void setOrientationSource(GOrientationSource source) {
		if(mMapInstance == null) return;
		mOrientationSource = source;
		if(mNativeOrientationSource != null){
			mNativeOrientationSource.remove();
		}
		
		// The new adapter is built from the map and the source; it is not handed to the map here.
		mNativeOrientationSource = new GoogleOrientationSource(mMapInstance, mOrientationSource);
	}

	@Override
	public GLocationSource getLocationSource() {
		return mLocationSource;
	}

	@Override
	public GOrientationSource getOrientationSource() {
		return mOrientationSource;
	}

	@Override
	public void refresh() {
		
	}


	@Override
	public void clearAnimation() {
		if(mMapInstance == null) return;	
		if(mCurrentComplexAnimation != null){
			mCurrentComplexAnimation.stop();
		}
		// Dropping the continuous position makes the next animateContinuous start again from the
		// current camera.
		mMapInstance.stopAnimation();
		mContinousPosition = null;
		
	}

	@Override
	public void startAnimationMode() {
		throw new UnsupportedOperationException("Not Yet Implemented");		
	}


	@Override
	public void stopAnimationMode() {
		throw new UnsupportedOperationException("Not Yet Implemented");
		
	}

	@Override
	public boolean isInAnimationMode() {
		throw new UnsupportedOperationException("Not Yet Implemented");
	}


	@Override
	public void animateContinuous(GCameraPosition pos) {
		// The first call seeds the accumulated position from the current camera, and later calls
		// overwrite only the fields they set.
		if(mContinousPosition == null){
			mContinousPosition = getCameraPosition();
		}
		
		if(!Double.isNaN(pos.orientation))
			mContinousPosition.orientation = pos.orientation;
		if(pos.target != null)
			mContinousPosition.target = pos.target;
		if(!Double.isNaN(pos.tilt))
			mContinousPosition.tilt = pos.tilt;
		if(	!Double.isNaN(pos.zoom))
			mContinousPosition.zoom = pos.zoom;
		
		// Nothing is animated until a target is known; each call animates over 500 ms.
		if(mContinousPosition.target != null){
			CameraPosition cp = new CameraPosition.Builder().target(GoogleConverter.LatLngFromGLatLng(mContinousPosition.target)).bearing((float) mContinousPosition.orientation).tilt((float) mContinousPosition.tilt).zoom((float) mContinousPosition.zoom).build();
			CameraUpdate ca = CameraUpdateFactory.newCameraPosition(cp);
			mMapInstance.animateCamera(ca, 500, null);
		}
	}

	
	
	@Override
	public void onUpdateMapAfterUserInteraction(){
		for(GMapListener l : mListeners){
			// Each listener receives whether the map is still touched.
			l.onUserInteractionOnMap(mTouchView.isMapTouched());
		}
		mLastPosition = GoogleConverter.GLatLngFromLatLng(mMapInstance.getCameraPosition().target);
		
		GLog.v("camera", "onUpdateMapAfterUserInteraction: " + mLastPosition.getLatitude() + "," + mLastPosition.getLongitude());
	}
	
	
	@Override
	public boolean isReady() {
		// Needs the touch wrapper's layout to be ready as well; isUsable checks only that the map
		// exists.
		return mMapInstance != null && mTouchView.isMapLayoutReady();
	}
	
	@Override
	public boolean isUsable() {
		return mMapInstance != null;
	}
	
	@Override
	public void onMapReady() {
		if(isReady()){
			// The flag is set on the Timer's background thread 500 ms after the first ready call,
			// which delays zoom clamping.
			java.util.Timer hack = new java.util.Timer();
			hack.schedule(new TimerTask() {
				
				@Override
				public void run() {
					mCameraChangeZoomCorrectionEnabled = true;
				}
			}, 500);
			// mStartupExecutions is set to null on the first ready call, after any queued work has
			// been replayed, so the replay block and the listeners' onMapReady run only once.
			// Any later storeMethodCall would fail on the null list.
			if(mStartupExecutions != null && mStartupExecutions.size() != 0){
				double meters = getProjection().metersPerPixel();
				// A zero scale means the projection is not working yet, so startup stops here with
				// an exception.
				if(meters == 0){
					throw new RuntimeException("The map API check has failed!");
				}
				// Moves to (0, 0) and records where the camera really landed; queued calls then
				// move it to their own positions.
				mMapInstance.moveCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(0, 0)));
				CameraPosition cp = mMapInstance.getCameraPosition();
				
				
				mOffsetBug = new PointF((float)cp.target.longitude, (float)cp.target.latitude);
				GLog.i("lib-fenvelin-carto-google", "target offset: "+mOffsetBug.x+","+mOffsetBug.y);
				// Calls are replayed in the order they were queued.
				for(int i=0;i<mStartupExecutions.size();i++){
					String methodString = (String) mStartupExecutions.get(i).get("method");
					Object[] params = (Object[]) mStartupExecutions.get(i).get("params");
					exec(methodString, params);
				}
				mStartupExecutions.clear();
			}
			if(mStartupExecutions != null){
				mStartupExecutions = null;
				
				for(GMapListener l : mListeners){
					l.onMapReady();
				}
				
			}
		}
	}
	

	// Queues a call to be replayed by reflection once the map is ready
	private void storeMethodCall(String method, Object ... params) {
		// The varargs array itself is stored, so exec receives the original arguments in order.
		HashMap m = new HashMap();
		m.put("method", method);
		m.put("params", params);
		mStartupExecutions.add(m);
	}

	@Override
	public void setRotateGesturesEnabled(boolean enabled) {
		if(mMapInstance == null) return;
		mMapInstance.getUiSettings().setRotateGesturesEnabled(enabled);
		
	}

	@Override
	public void setPanGesturesEnabled(boolean enabled) {
		if(mMapInstance == null) return;
		// Panning is the native scroll gesture.
		mMapInstance.getUiSettings().setScrollGesturesEnabled(enabled);
		
	}

	@Override
	public void setTiltGesturesEnabled(boolean enabled) {
		if(mMapInstance == null) return;
		mMapInstance.getUiSettings().setTiltGesturesEnabled(enabled);
		
	}

	@Override
	public void setZoomGesturesEnabled(boolean enabled) {
		if(mMapInstance == null) return;
		mMapInstance.getUiSettings().setZoomGesturesEnabled(enabled);
		
	}

	@Override
	public GProjection getProjection() {
		// A new projection wrapper is built on each call; null without a map.
		return mMapInstance == null ? null : new GoogleProjection(mMapInstance, mMapFragment);
	}
	
	@SuppressWarnings({ "unused", "rawtypes" })
	private void exec(String methodString, Object ... params) {
		// Example: a queued goTo holding a GLatLng and a Double gives the classes GLatLng and
		// double, matching goTo(GLatLng, double).
		Class[] classes = new Class[params.length];
		for(int i=0; i<params.length; i++){
			classes[i] = params[i].getClass();
			if(classes[i] == Double.class){
				classes[i] = double.class;
			}else if(classes[i] == Long.class){
				classes[i] = long.class;
			}
		}
		GLog.v("lib-fenvelin-carto-google","Invoking post-process " + methodString + " with "+ classes.length+ " parameters.");
		Method m;
		try {
			// The method is looked up by the runtime classes of the queued arguments, with Double
			// and Long mapped back to double and long. getMethod needs public methods whose
			// parameter types match those classes exactly.
			m = this.getClass().getMethod(methodString,classes);
			m.invoke(this, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	@SuppressWarnings({ "unused", "rawtypes" })
	public void execNative(String methodString, Object ... params) {
		if(!isReady()){
			// The name and the argument array are queued as two arguments, which resolves to
			// execNative(String, Object[]) on replay.
			storeMethodCall("execNative", methodString, params);
		}else{
			Class[] classes = new Class[params.length];
			for(int i=0; i<params.length; i++){
				// Unlike exec, Double and Long are not mapped to primitives here.
				classes[i] = params[i].getClass();
			}
			Method m;
			try {
				// Native calls are resolved by reflection on the GoogleMap class, with the same
				// exact runtime-class matching as exec. Before the map is ready they are queued
				// as a call to execNative itself, which reaches the GoogleMap on replay.
				m = mMapInstance.getClass().getMethod(methodString,classes);
				m.invoke(mMapInstance, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
		if(!isReady()){
			// Integer parameters keep the queued runtime classes equal to the declared types, so
			// exec finds this method on replay.
			storeMethodCall("setPadding", left, top, right, bottom);
		}else{
			mMapInstance.setPadding(left,top,right,bottom);
		}
	}
}
