package com.fenvelin.libs.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvelin.displayables.LocationLayer;
import com.fenvelin.displayables.RecordLayer;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.fenvelin.libs.maps.compatibility.OSM;
import com.fenvelin.libs.maps.impl.google.FenvelinMapGoogle;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.service.sub.ServiceTestState;
import com.google.android.gms.maps.model.Polyline;
import com.sity.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** The map core: the real GMapFragment / FenvelinMapGoogle on screen, over tiles from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMapFragmentTest {

	/**
	 * Started within the test: started from @BeforeClass, the JDK's TLS classes initialise after
	 * Robolectric has installed Conscrypt, fail, and the stand-in never answers.
	 */
	@Before
	public void setUp() throws Exception {
		ServiceTestState.newProcess();
		StandInServer.start();
	}

	/**
	 * Runs the tasks queued on the paused main looper, so camera moves, readiness callbacks and
	 * touch handling posted by the map are processed before the test reads map state.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the map fragment in an activity, laid out and ready */
	private static GMapFragment openMap() {
		// setup takes the activity through create, start and resume, so the fragment added below
		// attaches to a resumed activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		root.setId(View.generateViewId());
		activity.setContentView(root);
		GMapFragment fragment = new GMapFragment();
		// commitNow adds the fragment at once rather than on a later looper pass, so its view
		// exists before getFenvelinMap is called on the next line.
		activity.getFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
		fragment.getFenvelinMap();
		return fragment;
	}

	@Test
	public void zoomStepsLandOnWholeLevelsAndZoomsPastTheLimitsArePulledBack() throws Exception {
		GMap map = openMap().getFenvelinMap();
		idle();
		assertTrue(map.isReady());
		map.goTo(new GLatLng(50.5, 6.0), 11.6);
		map.zoomIn();
		// 11.6 is rounded to 12 before the step
		assertEquals(13, map.getZoom(), 0);
		// Steps back from the whole level 13 to 12.
		map.zoomOut();
		assertEquals(12, map.getZoom(), 0);

		// half a second after the map is ready, camera changes are held inside the zoom range
		Thread.sleep(600);
		// With the range set to 5 to 15, a request for 18 is pulled back to 15 and one for 3 up to
		// 5, each after an idle lets the camera change be handled.
		map.setMaxZoomLevel(15);
		map.setMinZoomLevel(5);
		map.zoomTo(18);
		idle();
		assertEquals(15, map.getZoom(), 0);
		map.zoomTo(3);
		idle();
		assertEquals(5, map.getZoom(), 0);
		// Clamping changes only the zoom; the centre latitude of 50.5 set by goTo is kept.
		assertEquals(50.5, map.getCenter().getLatitude(), 1e-6);
	}

	@Test
	public void mapFramesATrailOverCachedTilesShowsThePositionAndProjectsTaps() throws Exception {
		GMapFragment fragment = openMap();
		GMap map = fragment.getFenvelinMap();
		final GLatLng[] clicked = new GLatLng[1];
		// A dynamic proxy implements GMapListener without writing each method: only onMapClick
		// stores its argument in the one-slot array, and every call returns null.
		map.addListener((GMapListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GMapListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onMapClick")) clicked[0] = (GLatLng) args[0];
					return null;
				}));
		idle();
		assertTrue(map.isReady());

		// the trail of the stand-in, parsed from its GPX file as a downloaded trail is
		File dir = new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName());
		dir.mkdirs();
		Files.copy(new File("stubs/data/trails/1001.gpx").toPath(), new File(GPXUtils.getGPXTrackPathForID(1001)).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		GPXObject trail = GPXUtils.ConvertGPXToObject(1001);

		// online OSM base map (tile URL template from the stand-in's map types), framed on the trail
		OnlineManager.setOnline(true);
		map.setMapType(OSM.getFenvelinMapObject(1204));
		BBOX box = trail.getBBox();
		map.goTo(box);
		idle();
		BBOX view = map.getBBOX();
		// The visible box must contain the trail's box on all four sides, and goTo must land on a
		// whole zoom level of at least 12.
		assertTrue(view.xmin <= box.xmin && view.xmax >= box.xmax && view.ymin <= box.ymin && view.ymax >= box.ymax);
		assertEquals(Math.floor(map.getZoom()), map.getZoom(), 0);
		assertTrue(map.getZoom() >= 12);

		// the tile under the trail is asked for, downloaded and kept in the tile cache
		FenvelinMapType base = (FenvelinMapType) map.getMapType();
		int z = (int) map.getZoom();
		// x and y are the OSM tile indices of the centre of the trail's box at the current whole
		// zoom.
		int x = OSM.getTileXForLongitude((box.xmin + box.xmax) / 2, z), y = OSM.getTileYForLatitude((box.ymin + box.ymax) / 2, z);
		// Polls up to 200 times, 50 ms apart, about ten seconds in all, for the background
		// download to put the tile in the cache.
		for (int i = 0; i < 200 && !base.tileExists(x, y, z); i++) Thread.sleep(50);
		assertTrue(base.tileExists(x, y, z));

		// the trail layer draws the whole trail as a line, with start and end flags
		TrailLayer trailLayer = new TrailLayer(fragment, 1001, trail);
		trailLayer.setMap(map);
		Polyline line = null;
		for (GVectorObject o : ((FenvelinMapGoogle) map).getMarkers()) {
			// Any polyline with more than two points is taken as the trail line; its point count
			// must then match the trail's.
			if (o.getNative() instanceof Polyline && ((Polyline) o.getNative()).getPoints().size() > 2) line = (Polyline) o.getNative();
		}
		assertNotNull(line);
		assertEquals(trail.getTrailPoints().size(), line.getPoints().size());

		// a tap on the map comes back as the coordinates under the finger
		GLatLng target = new GLatLng(50.498, 6.085);
		Point p = map.getProjection().toScreenLocation(target);
		// Touches go to the parent of the fragment's view, the root FrameLayout set up in openMap;
		// a down and an up 50 ms apart at the same projected point make a tap.
		View touched = (View) fragment.getView().getParent();
		long t = SystemClock.uptimeMillis();
		touched.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		touched.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
		assertNotNull(clicked[0]);
		// within two pixels
		double metersPerPixel = map.getProjection().metersPerPixel();
		// One degree of latitude is about 111320 m, so two pixels' worth of metres divided by it
		// gives the tolerance in degrees. Near latitude 50.5 a degree of longitude is about 70800
		// m, so 70000 makes the longitude tolerance slightly wider.
		assertEquals(target.getLatitude(), clicked[0].getLatitude(), 2 * metersPerPixel / 111320);
		assertEquals(target.getLongitude(), clicked[0].getLongitude(), 2 * metersPerPixel / 70000);

		// the location layer puts the cursor on a GPS fix
		LocationLayer locationLayer = new LocationLayer(fragment);
		map.addOverlay(locationLayer);
		// Permission and an enabled GPS provider are set before the location manager starts, so
		// simulateLocation has a provider to deliver the fix through.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		FenvelinLocationManager.getInstance().startifneeded();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.5093);
		fix.setLongitude(6.0968);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// Advances one second of main-looper time so the delivered fix is handled before
		// forceRefresh redraws the layer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		locationLayer.forceRefresh();
		idle();
		GMarker cursor = null;
		for (GVectorObject o : ((FenvelinMapGoogle) map).getMarkers()) {
			// The cursor is the marker titled location.
			if (o instanceof GMarker && "location".equals(((GMarker) o).getTitle())) cursor = (GMarker) o;
		}
		assertNotNull(cursor);
		assertTrue(cursor.isVisible());
		assertEquals(50.5093, cursor.getPosition().getLatitude(), 1e-6);
		assertEquals(6.0968, cursor.getPosition().getLongitude(), 1e-6);
	}

	@Test
	public void aRecordedPointShowsItsNameAndStaysWhenItsLayerMovesToAnotherMap() throws Exception {
		// Two maps in two separate activities, so the layer has somewhere to move to.
		GMap first = openMap().getFenvelinMap(), second = openMap().getFenvelinMap();
		idle();
		PointOfInterest p = new PointOfInterest();
		p.setLat(50.5e6);
		p.setLongitude(6.0e6);
		p.addName("all", "Spring");
		TrackRecorder.getInstance().addPOI(p);
		RecordLayer layer = new RecordLayer(first);
		layer.setMap(first);
		layer.refreshContents();
		GMarker point = null;
		for (GVectorObject o : ((FenvelinMapGoogle) first).getMarkers()) {
			// The marker is matched by the identity of its node attribute with the recorded point.
			if (o instanceof GMarker && o.getAttribute("node") == p) point = (GMarker) o;
		}
		assertNotNull(point);
		assertEquals("Spring", point.getTitle());

		// After setMap(second), the same marker object must be in the second map's markers and
		// gone from the first's.
		layer.setMap(second);
		assertTrue(((FenvelinMapGoogle) second).getMarkers().contains(point));
		assertFalse(((FenvelinMapGoogle) first).getMarkers().contains(point));
	}
}
