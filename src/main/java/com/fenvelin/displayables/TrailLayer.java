package com.fenvelin.displayables;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.store.DisplayableBitmapStore;
import com.fenvelin.globals.S;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.PointOfInterest;
import com.sity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * An object that can display a trail on a map.
 *
 */
public class TrailLayer extends VectorLayer implements GMapListener {
	/**
	 * Set once in the constructor and used from the timer thread and the main thread.
	 */
	private GMap mMap;
	private GMapFragment mMapFragment;

	// Constants
	private int mTrailID;

	// Stored status
	private BBOX mCurBBOX;	 // cache - current BBOX
	private float mCurZoom; // cache - current Zoom
	private GPXObject mTrail;

	private ArrayList<GMarker> mPOIS = null;
	private GLine mLine;
	private GMarker mStartMarker;
	private GMarker mEndMarker;


	private volatile ArrayList<GMarker> mArrows = null;
	private float mOff;

	private Timer mArrowsTimer = null;
	private GCameraPosition mOldCamera = null;
	private Thread mComputeThread;
	private float mMetersPerPixel=0;

	private String mChosenLanguage;


	/**
	 * Constructor.
	 *
	 * @param map The viewer to display the map on.
	 * @param trailID the primary key of the trail
	 * @param trail the gpx object representing the trail
	 */
	public TrailLayer(GMapFragment map, int trailID, GPXObject trail) {
		setName(this.getClass().getName());
		mTrailID = trailID;
		mTrail = trail;
		mMap = map.getFenvelinMap();
		mMapFragment = map;

		mCurZoom = (float) mMap.getZoom();
		mCurBBOX = mMap.getBBOX();

		// We listen to the map's change notifications so the arrows
		// can be recomputed when the camera changes.
		mMap.addListener(this);

		buildMarkers();
	}

	/**
	 * Removes all markers of this layer.
	 *
	 */
	private void clear() {
		clearMarkers();

		// Remove remaining markers
		if (mLine != null)
			mLine.remove();
		if (mStartMarker != null)
			mStartMarker.remove();
		if (mEndMarker != null)
			mEndMarker.remove();
		if (mPOIS != null) {
			for(GMarker m : mPOIS) {
				m.remove();
			}
			mPOIS = null;
		}

	}

	/**
	 * Update the overlays to show the trail.
	 */
	private void buildMarkers() {
		// Clear existing markers, if any
		clear();

		// An empty trail builds no line, flags or POIs; mLine stays null and no arrows are ever
		// computed.
		if (mTrail.getTrailPoints().size() > 0) {

			// Trail polyline
			mLine = mMap.getMarkerFactory().newLine();
			mLine.setStrokeColor(0xff0000ff);
			mLine.setZIndex(270);
			mLine.setStrokeWidth(15.0f);
			mLine.setOutlineWidth(10.0f);
			mLine.setOutlineColor(0xffffffff);

			Vector<GeoPointer> trailPoints = mTrail.getTrailPoints();
			GLatLngPath path = new GLatLngPath(trailPoints.size());
			for(GeoPointer tp : trailPoints) {
				GLatLng latLng = new GLatLng(tp.getLatitude(), tp.getLongitude());
				path.addPoint(latLng);
			}
			mLine.setPath(path);
			addMarker(mLine);

			// Get key coordinates
			GeoPointer gpStart = mTrail.getTrailPoints().get(0);
			// With a single point, start and end flags share that position.
			GeoPointer gpEnd = mTrail.getTrailPoints().get(mTrail.getTrailPoints().size()-1);

			GLatLng startPoint = new GLatLng(gpStart.getLatitude(), gpStart.getLongitude());
			GLatLng endPoint = new GLatLng(gpEnd.getLatitude(), gpEnd.getLongitude());

			// Start
			mStartMarker = mMap.getMarkerFactory().newMarker();
			mStartMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_startflag));
			// Anchor is the flag pole foot near the right edge of the image; the end flag mirrors
			// it at the left.
			mStartMarker.setAnchor(0.85f, 1.0); // Custom anchor for this image
			mStartMarker.setPosition(startPoint);
			mStartMarker.setZIndex(499);
			addMarker(mStartMarker);

			// End
			mEndMarker = mMap.getMarkerFactory().newMarker();
			mEndMarker.setIcon(BitmapFactory.decodeResource(FenvelinApplication.getGlobalResources(), R.drawable.ic_pin_endflag));
			mEndMarker.setAnchor(0.15f, 1.0); // Custom anchor for this image
			mEndMarker.setPosition(endPoint);
			mEndMarker.setZIndex(499);
			addMarker(mEndMarker);

			// Capacity follows the trail point count, not the POI count; it is only an initial
			// size.
			mPOIS = new ArrayList<GMarker>(trailPoints.size());

			mChosenLanguage = FenvelinApplication.getPreferences().getString("current_trail_language", Locale.getDefault().getLanguage());
			for(PointOfInterest poi : mTrail.getPoints()) {
				GMarker m = mMap.getMarkerFactory().newMarker();

				// Set image
				Bitmap markerImage = this.getSymbol(poi.getType());

				// POI coordinates are stored as microdegrees, e.g. 50123456 becomes 50.123456.
				GLatLng pos = new GLatLng(poi.getLat() / 1e6, poi.getLon() / 1e6);
				m.setPosition(pos);
				m.setAnchor(0.5, 1); // Anchor the icon at the pinpoint point (middle column, bottom row)
				m.setZIndex(500);
				m.setIcon(markerImage);
				m.setTitle(getLocalizedText(poi.getName(), mChosenLanguage));
				String descr = getLocalizedText(poi.getDesc(), mChosenLanguage);
				if (descr != null) {
					// Descriptions longer than 20 characters are cut to 20 and suffixed with an
					// ellipsis.
					if (descr.length() > 20) descr = descr.substring(0, 20) + "...";
					m.setDescription(descr);
				}
				m.setAttribute("node", poi);
				mPOIS.add(m);
				addMarker(m);
			}

		}
	}

	/**
	 * Update the renderering (colors, sizes, fonts...) of this overlay.
	 *
	 * WARNING: CALL THIS ON THE UI THREAD.
	 */
	public void updateRendering() {
		// Update colors
		int recordedTrailCenterColor = PreferencesManager.getInstance().getIntForPreference("opened_trail_center_color", Color.RED);
		int recordedTrailOutlineColor = PreferencesManager.getInstance().getIntForPreference("opened_trail_contour_color", Color.WHITE);

		// The preference is stored as a string; a non-numeric value throws NumberFormatException.
		int trailWidth = Integer.parseInt(PreferencesManager.getInstance().getStringForPreference("trail_width", "5"));
		// A stored width of 5 gives a stroke of 4 dp and an outline of half that.
		trailWidth -= 1;

		if(mLine != null) {
			mLine.setStrokeColor(recordedTrailCenterColor);
			mLine.setOutlineColor(recordedTrailOutlineColor);
			mLine.setStrokeWidth(DPI.toPixels(trailWidth));
			mLine.setOutlineWidth(DPI.toPixels(trailWidth) / 2);
		}

		// Update chosen language
		mChosenLanguage = FenvelinApplication.getPreferences().getString("current_trail_language", Locale.getDefault().getLanguage());

		// Update marker titles for new language
		if(mPOIS != null) {
			for(GMarker m : mPOIS) {
				PointOfInterest poi = (PointOfInterest) m.getAttribute("node");
				if (poi != null) {
					m.setTitle(getLocalizedText(poi.getName(), mChosenLanguage));
					String descr = getLocalizedText(poi.getDesc(), mChosenLanguage);
					if (descr != null) {
						if (descr.length() > 20) descr = descr.substring(0, 20) + "...";
						m.setDescription(descr);
					}
				}
			}
		}
	}

	/**
	 * Gets the icon of a POI from its type
	 *
	 * @param type the GPX type for the POI
	 */
	private Bitmap getSymbol(String type) {
		Bitmap bm;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if(type != null && !type.equals("")) {
			bm = BitmapFactory.decodeFile(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "sym" + File.separator + type.toLowerCase()
					+ ".png", options);
			// When no symbol file exists for the type, the default pin is used with its size
			// forced to 32 by 37 before density scaling.
			if (bm == null) {
				bm = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), R.drawable.epingle, options);
				options.outWidth = 32;
				options.outHeight = 37;
			}
		} else {
			bm = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), R.drawable.epingle, options);
		}


		if(bm != null) {
			// Scaling uses the decoded size times screen density, e.g. 32 px at density 2 gives 64
			// px.
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
			bm = Bitmap.createScaledBitmap(bm, (int)(imageWidth*SCALE), (int)(imageHeight*SCALE), true);
		}

		return bm;
	}

	/**
	 * Check the visited status of a POI.
	 *
	 * @param poiIndex The index of the POI (not of the whole trail).
	 */
	public static boolean isPOIVisited(int poiIndex) {
		SharedPreferences settings = FenvelinApplication.getPreferences();
		int trackid = settings.getInt("selectedTrack", 0);
		// A POI is keyed by 1000 times the selected track id plus its index, so indexes of 1000 or
		// more collide with the next track's keys.
		int poiidentifier = 1000 * trackid + poiIndex;
		boolean visited = settings.getBoolean("trail.poi." + poiidentifier + ".visited", false);
		return visited;
	}

	/**
	 * Mark POI as visited.
	 *
	 * @param poiIndex The index of the POI (not of the whole trail).
	 */
	public static void setPOIVisited(int poiIndex) {
		SharedPreferences settings = FenvelinApplication.getPreferences();
		int trackid = settings.getInt("selectedTrack", 0);
		int poiidentifier = 1000 * trackid + poiIndex;
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("trail.poi." + poiidentifier + ".visited", true);
		ed.commit();

	}

	/**
	 * Resets the visit status of all POIs.
	 */
	public static void clearPOIStatus() {
		SharedPreferences settings = FenvelinApplication.getPreferences();
		// Removes every visited flag for all tracks, not just the selected one.
		Set<String> content = settings.getAll().keySet();
		Iterator<String> it = content.iterator();
		SharedPreferences.Editor ed = settings.edit();
		while(it.hasNext()) {
			String key = it.next();
			if(key.startsWith("trail.poi."))
				ed.remove(key);
		}
		ed.commit();
	}

	/**
	 * Clears arrays.
	 */
	private synchronized void clearArrays() {
		GLog.v("Map Refresh","Clearing arrows");
		if (mArrows != null) {
			for (int i = 0; i < mArrows.size(); ++i)
				removeMarker(mArrows.get(i));
			mArrows.clear();
		}
		mArrows = null;
	}

	/**
	 * Force the arrows to get recomputed and redrawed.
	 * The arrows are the direction marks placed at regular intervals on the trail.
	 * <br>
	 * This is costly in processing so the calculation is done in another thread,
	 * but the display itself is done in the ui thread.
	 * The calculation is only done at zoom >= 10.
	 */
	public synchronized void computeArrays() {

		// Clear existing array
		clearArrays();

		mCurZoom = (float) mMap.getZoom();
		mCurBBOX = mMap.getBBOX();

		// Perform calculations only if needed
		if (mCurZoom < 10) { // on vide le tableau et on finit
			return;
		}

		// set timer on calculation
		// first, cancel a potential waiting timer
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				computeArraysAsync();
			}
		};

		// Cancelling the previous timer drops any computation still queued, so only the latest
		// camera state is computed.
		if (mArrowsTimer == null) {
			mArrowsTimer = new Timer("arrowsTimer");
			mArrowsTimer.schedule(tt, 0);
		} else {
			mArrowsTimer.cancel();
			mArrowsTimer = new Timer("arrowsTimer");
			mArrowsTimer.schedule(tt, 0);
		}
	}

	/**
	 * Compute the locations of the arrows, really
	 *
	 */
	private void computeArraysAsync() {
		GLog.v("Map Refresh","computeArrows");
		float markerDistance;
		float distanceFromLastMarker = 0;
		float distance;
		float totalDistance = 0;

		if (mLine != null) {
			ArrayList<GLatLng> elements = mLine.getPath().getCoordinates();
			final ArrayList<GMarker> arrows = new ArrayList<GMarker>();
			mArrows = arrows;
			// Spacing in meters doubles for each zoom level below 17: at zoom 17 it is 100, at
			// zoom 15 it is 400, then doubled again on the next line to 800.
			mOff = (int) (100.0 * Math.pow(2, (17 - mCurZoom)));
			mOff *= 2;


			for (int i = 0; i < elements.size(); i++) {

				if (i != 0) {

					distance = distanceFrom(elements.get(i-1), elements.get(i));
					totalDistance += distance;

					// both points are outside the bbox, skip
					if (isOutside(elements.get(i-1)) && isOutside(elements.get(i))) {
						distanceFromLastMarker += distance;
						continue;
					}

					// check if we hit, or pass the special offset
					distanceFromLastMarker += distance;
					// Exact float equality is rare; most arrows come from the branch below.
					if (distanceFromLastMarker == mOff) {

						// mArrows is set to null by clearArrays, so a clear during computation
						// stops this run early.
						if(mArrows != arrows) return;
						float angle = findAngle(elements.get(i-1), elements.get(i));
						createArrow(elements.get(i), angle, totalDistance);

					} else if (distanceFromLastMarker > mOff) {
						markerDistance = distanceFromLastMarker;
						int index = 1;
						float ecart = 0;

						// A long segment can hold several arrows; each pass places the next one
						// mOff further along, and arrows falling outside the bbox are skipped but
						// still consume their slot.
						while (markerDistance > mOff) {

							ecart = (markerDistance - mOff);
							GLatLng truePoint = calculateTruePoint(distanceFromLastMarker, distance, elements.get(i-1), elements.get(i), index);
							if (isOutside(truePoint)) {
								markerDistance -= mOff;
								index++;
								continue;
							}
							// Same early exit: a clear may have happened while earlier arrows were
							// being placed.
							if(mArrows != arrows) return;
							float angle = findAngle(elements.get(i-1), elements.get(i));
							createArrow(truePoint, angle, totalDistance - ecart);

							markerDistance -= mOff;
							index++;
						}

						// The leftover distance past the last arrow carries into the next segment
						// so spacing stays even across vertices.
						distanceFromLastMarker = markerDistance;
					}
				}
			}
		}
	}

	private float findAngle(GLatLng p, GLatLng lastp) {
		Location l1 = new Location("Fenvelin");
		l1.setLatitude(p.getLatitude());
		l1.setLongitude(p.getLongitude());
		Location l2 = new Location("Fenvelin");
		l2.setLatitude(lastp.getLatitude());
		l2.setLongitude(lastp.getLongitude());

		float gpsorientation = l1.bearingTo(l2);
		return gpsorientation;
	}

	private synchronized void createArrow(final GLatLng gLatLng, final float angle, final float mileage) {
		// Markers are created on the main looper; this method only posts the work from the timer
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mArrows != null) {
					synchronized (mArrows) {
						float arrowLength = mMetersPerPixel * DPI.toPixels(30.0);
						final GMarker arrow = mMap.getMarkerFactory().newMarker();
						arrow.setPosition(gLatLng);
						arrow.setZIndex(271);
						arrow.setAnchor(0.5, 0.5); // Anchor the icon at the center
						arrow.setMarkerType(GMarkerType.FLAT); // For rotation to work
						arrow.setIcon(DisplayableBitmapStore.drawArrow());
						arrow.setRotation(angle);
						arrow.setAttribute("mileage", mileage);
						arrow.setAutoPan(false);
						addMarker(arrow);
						// only if a clear order has not occured (synchronized)
						if (mArrows != null) {
							mArrows.add(arrow);

						}
					}
				}
			}
		});
	}

	/**
	 * Computes the distance between two points on the surface of the earth
	 * (in meters)
	 *
	 * @param latLng1 The first point
	 * @param latLng2 The second point
	 * @return The distance.
	 */
	private float distanceFrom(GLatLng latLng1, GLatLng latLng2) {
		double results = GeoUtils.distanceBetween(latLng1.getLatitude(), latLng1.getLongitude(), latLng2.getLatitude(), latLng2.getLongitude());
		return (float) results;
	}

	/**
	 * Computes the geographical coordinates of a point that is on a segment
	 * between two geopoints of the trail.
	 *
	 * @param distanceFromLastMarker Distance (m) from last calculated marker
	 * @param distanceFromLastPoint Distance (m) from last gpx-specified point
	 * @param pointA Starting point (of the segment on the trail)
	 * @param pointB Ending point (of the segment on the trail)
	 * @param index Index of the marker we're calculating.
	 * @return The calculated coordinates.
	 */
	private GLatLng calculateTruePoint(float distanceFromLastMarker, float distanceFromLastPoint, GLatLng pointA, GLatLng pointB, int index) {

		// How far the index-th arrow lies before pointB, e.g. 900 m accumulated, mOff 800, index 1
		// gives 100 m back from pointB.
		float ecart = (distanceFromLastMarker - mOff * index);
		float trueDistance = distanceFromLastPoint - ecart;
		// Fraction of the segment from pointA; interpolation is linear in lat/lng, which is close
		// enough over short segments.
		float coef = trueDistance / distanceFromLastPoint;
		float ecartLat = (float) (pointB.getLatitude() - pointA.getLatitude());
		float ecartLng = (float) (pointB.getLongitude() - pointA.getLongitude());
		ecartLat *= coef;
		ecartLng *= coef;
		double lat = pointA.getLatitude() + ecartLat;
		double lng = pointA.getLongitude() + ecartLng;
		GLatLng pt = new GLatLng(lat, lng);

		return pt;
	}

	/**
	 * Tells if the position is outside the current bbox or not.
	 *
	 * @param latLng - the location in lat/lon (epsg4326)
	 * @return True if a coordinate is outside the bbox, false otherwize.
	 */
	private boolean isOutside(GLatLng latLng) {
		return !mCurBBOX.contains(latLng);
	}

	@Override
	public void remove() {
		// Stops pending arrow computation before detaching so no arrows get added to a removed
		// layer.
		if (mArrowsTimer != null)
			mArrowsTimer.cancel();

		mMap.removeListener(this);
		super.remove();
	}

	/**
	 * Returns the text localized for a given language, or else
	 * the text for the "all" key, or else any available text.
	 *
	 * @param hash The hashtable containing input strings. Keys are locale identifiers
	 * ("fr_FR", "en", ...).
	 * @param defaultLocale The locale to search for
	 *
	 * @return The value of the key of the correct locale.
	 */
	private String getLocalizedText(HashMap<String,String> hash, String defaultLocale) {
		// Lookup order is the exact language key, then "all", then any value; returns null only
		// when the map is empty.
		String value = hash.get(defaultLocale);
		if(value == null) {
			value = hash.get("all");
			if(value == null && hash.values().toArray().length > 0) {
				value = (String) hash.values().toArray()[0];
			}
		}
		return value;
	}

	@Override
	public void onCameraChange(GCameraPosition cameraPosition) {
		// cache the value
		mMetersPerPixel = mMap.getProjection().metersPerPixel();
		GLog.v("Map Refresh","onCameraChange");

		// Are we showing flags of the trail?
		boolean showFlagsOnTrail = PreferencesManager.getInstance().getBooleanForPreference("direction_arrows", true);
		if (showFlagsOnTrail) {
			if (mustUpdateArrows()) {
				computeArrays();
			}
		} else {
			clearArrays();
		}
	}

	@Override
	public void onGPSLocationChange(Location location) { }

	@Override
	public void onMarkerDragStart(GVectorObject marker) { }
	@Override
	public void onMarkerDragEnd(GVectorObject marker) { }
	@Override
	public void onMarkerDrag(GVectorObject marker) { }
	@Override
	public void onMarkerTrigger(GVectorObject marker) { }
	@Override
	public void onMarkerClick(GVectorObject marker) { }
	@Override
	public void onInfoWindowClick(GVectorObject marker) { }

	@Override
	public void onMapClick(GLatLng pos) { }
	@Override
	public void onMapLoaded() { }
	@Override
	public void onMapLongClick(GLatLng pos) { }
	@Override
	public void onMapError(int reason) { }
	@Override
	public void onUserInteractionOnMap(boolean mapIsTouched) { }


	/**
	 * Shows the trail, in case it has been hidden.
	 */
	public void showTrail() {
		if (mLine != null && !mLine.isVisible()) {
			mLine.setVisible(true);
			// Arrows and POIs follow the line's visibility, so they are only toggled when the line
			// itself changes state.
			showArrows();
			showPOIS();
		}
		if (mStartMarker != null && !mStartMarker.isVisible()) {
			mStartMarker.setVisible(true);
		}
		if (mEndMarker != null && !mEndMarker.isVisible()) {
			mEndMarker.setVisible(true);
		}
	}
	/**
	 * Hides the trail, if visible.
	 */
	public void hideTrail() {
		if (mLine != null && mLine.isVisible()) {
			mLine.setVisible(false);
			hideArrows();
			hidePOIS();
		}
		if (mStartMarker != null && mStartMarker.isVisible()) {
			mStartMarker.setVisible(false);
		}
		if (mEndMarker != null && mEndMarker.isVisible()) {
			mEndMarker.setVisible(false);
		}
	}
	private synchronized void showArrows() {
		if (mArrows != null) {
			for (int i = 0; i < mArrows.size(); i++) {
				mArrows.get(i).setVisible(true);
			}
		}
	}
	private synchronized void hideArrows() {
		if (mArrows != null) {
			for (int i = 0; i < mArrows.size(); i++) {
				mArrows.get(i).setVisible(false);
			}
		}
	}
	private synchronized void showPOIS() {
		if (mPOIS != null) {
			for (int i = 0; i < mPOIS.size(); i++) {
				mPOIS.get(i).setVisible(true);
			}
		}
	}
	private synchronized void hidePOIS() {
		if (mPOIS != null) {
			for (int i = 0; i < mPOIS.size(); i++) {
				mPOIS.get(i).setVisible(false);
			}
		}
	}

	@Override
	public void onMapReady() { }

	/**
	 * Tells if the trail arrows need to be updated. This happens when the zoom,
	 * tilt, orientation or target of the camera changed enough.
	 *
	 */
	private boolean mustUpdateArrows() {
		boolean mustUpdate;
		// The first call always updates and records the reference camera.
		if (mOldCamera == null) {
			// initial update
			mOldCamera = mMap.getCameraPosition();
			mustUpdate = true;
		} else {
			GCameraPosition curCamera = mMap.getCameraPosition();
			double absZoom = Math.abs(mOldCamera.zoom - curCamera.zoom);
			double absTilt = Math.abs(mOldCamera.tilt - curCamera.tilt);
			double curOrientation = curCamera.orientation, oldOrientation = mOldCamera.orientation;
			// atan2 of sin and cos wraps the orientation difference into [-pi, pi], so 359 and 1
			// compare as close rather than 358 apart.
			double absOrientation = Math.abs(Math.atan2(Math.sin(curOrientation - oldOrientation), Math.cos(curOrientation - oldOrientation)));
			double absLat = Math.abs(mOldCamera.target.getLatitude() - curCamera.target.getLatitude());
			double absLon = Math.abs(mOldCamera.target.getLongitude() - curCamera.target.getLongitude());

			// Small camera moves keep the old camera as reference, so slow drift accumulates until
			// a threshold is crossed.
			if (absZoom > 0.5 || absTilt > 10 || absOrientation > 10 || absLat > 0.0001 || absLon > 0.0001) {
				mOldCamera = curCamera;
				mustUpdate = true;
			} else {
				mustUpdate = false;
			}
		}
		return mustUpdate;
	}
}
