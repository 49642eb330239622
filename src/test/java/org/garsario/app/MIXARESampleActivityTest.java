/*
 * Drives MIXARESampleActivity end to end. setUp serves six GeoNames-style places from an
 * in-process HttpServer and points the app's preference at it. It then grants location and camera,
 * adds the two orientation sensors, launches the activity, feeds a GPS fix, waits for the status
 * line and sends one orientation reading. The tests read the markers from the static data manager,
 * lay out and draw the overlay to check screen positions, and follow the list, browser and filter
 * screens; the expected counts rest on the activity's own range and category rules.
 */
package org.garsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sity.R;
import com.sity.standin.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.garsario.app.browser.BrowserActivity;
import org.garsario.app.filter.FilterListActivity;
import org.garsario.app.markers.MarkerListActivity;
import org.garsario.lib.markers.Marker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

/**
 * The AR view from a plain Intent (as the dispatcher starts it for code 143): a shadowed fix
 * makes it ask a local stand-in of the GeoNames service for the Wikipedia places around, and a
 * shadowed orientation (device upright, facing north) decides which markers are on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MIXARESampleActivityTest {

	/**
	 * The viewer's fix: every place() offset is measured from here.
	 */
	private static final double LAT = 45.0;
	private static final double LNG = 6.0;
	/**
	 * Size at which the overlay is laid out and drawn, so marker x and y are in these pixels.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	private HttpServer m_Server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; it stays
	 * null until the activity has queried.
	 */
	private volatile String m_Query;
	private MIXARESampleActivity m_Activity;

	/** A GeoNames place northM metres north and eastM metres east of the fix. */
	private static String place(String title, String feature, double northM, double eastM) {
		// One degree of latitude is 111195 m, and a degree of longitude shrinks by cos(lat). At
		// 45°, an east offset of 580 m is about 0.00738° of longitude.
		double lat = LAT + northM / 111195.0;
		double lng = LNG + eastM / (111195.0 * Math.cos(Math.toRadians(LAT)));
		return "{\"title\":\"" + title + "\",\"feature\":\"" + feature + "\",\"lat\":" + lat + ",\"lng\":" + lng
				+ ",\"elevation\":600,\"summary\":\"\",\"wikipediaUrl\":\"en.wikipedia.org/wiki/" + title + "\"}";
	}

	@Before
	public void setUp() throws Exception {
		// Northville lies 2100 m north. Eastmark is about 15° east of it, since atan(580/2100) is
		// about 15°. The twins lie 1500 m south and about 3° apart as seen from the fix. FarCity
		// is 30 km north and MontTest 3 km east.
		final byte[] answer = ("{\"geonames\":[" + place("Northville", "city", 2100, 0) + ","
				+ place("Eastmark", "landmark", 2100, 580) + "," + place("Twin1", "landmark", -1500, 0) + ","
				+ place("Twin2", "landmark", -1500, 80) + "," + place("FarCity", "city", 30000, 0) + ","
				+ place("MontTest", "mountain", 0, 3000) + "]}").getBytes("UTF-8");
		m_Server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		m_Server.createContext("/findNearbyWikipediaJSON", ex -> {
			// The query string is kept so the test can check what the app sent.
			m_Query = ex.getRequestURI().getQuery();
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		m_Server.start();

		Application app = RuntimeEnvironment.getApplication();
		// Port 0 let the system pick a free port, which is read back here into the PrefFile entry;
		// commit() writes the entry before the activity is built.
		app.getSharedPreferences("PrefFile", Context.MODE_PRIVATE).edit().putString("ar_wikipedia_url",
				"http://localhost:" + m_Server.getAddress().getPort() + "/findNearbyWikipediaJSON").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor, used below to build the events, finds only sensors that have been
		// added here.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the fix simulated in fixAt goes to the activity's listeners.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		m_Activity = Robolectric.buildActivity(MIXARESampleActivity.class, new Intent()).setup().get();
		fixAt(LAT, LNG);
		waitForThePlaces();

		/* Upright, screen toward the user, facing north: gravity up the screen, the field north and down */
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.81f, 0})
				.setTimestamp(1).build());
		// Sent only after the places have loaded; timestamps 1 and 2 keep the accelerometer
		// reading ahead of the field reading.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0, -40f, -20f})
				.setTimestamp(2).build());
	}

	private static void fixAt(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAltitude(550);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Idles the main looper and sleeps in turn, because the places come back over HTTP on another
	 * thread. This lasts at most 200 × 50 ms, about 10 s, and returns without failing, so the
	 * status assertion is what reports a timeout.
	 */
	private void waitForThePlaces() throws Exception {
		TextView status = (TextView) m_Activity.findViewById(R.id.ar_status);
		for (int i = 0; i < 200 && !status.getText().toString().endsWith("places found"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@After
	public void tearDown() {
		// stop(0) closes at once, so each test's server goes before the next one starts.
		m_Server.stop(0);
	}

	private static Marker marker(String name) {
		for (Marker m : MIXARESampleActivity.getDataManager().getMarkers())
			if (m.getName().equals(name))
				return m;
		throw new AssertionError("no marker " + name);
	}

	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Marker m : MIXARESampleActivity.getDataManager().getMarkers())
			names.add(m.getName());
		return names;
	}

	@Test
	public void showsNearbyPlacesInFrontOfTheCamera() {
		// The first argument prints the real query if the check fails.
		assertTrue(m_Query, m_Query.contains("lat=45.0") && m_Query.contains("lng=6.0") && m_Query.contains("username=fenvelin"));
		// The count covers the active places only, not the group marker: Northville, Eastmark and
		// the two twins.
		assertEquals("4 places found", ((TextView) m_Activity.findViewById(R.id.ar_status)).getText().toString());
		/* Beyond the 20 km range, or a category off by default (filters.properties): left out. Twins within 10 degrees: grouped */
		List<String> names = names();
		assertFalse(names.contains("FarCity"));
		assertFalse(names.contains("MontTest"));
		// The twins stay as single markers and are also joined under a "2 POIs" group.
		assertTrue(names.containsAll(java.util.Arrays.asList("Northville", "Eastmark", "Twin1", "Twin2", "2 POIs")));

		View overlay = m_Activity.findViewById(R.id.ar_overlay);
		// The overlay found in the layout must be the very view the activity holds statically.
		assertTrue(overlay == MIXARESampleActivity.m_OverlayManager);
		// Laid out at 480×800 and drawn once onto an off-screen bitmap; the marker positions
		// checked below are read after this draw.
		overlay.layout(0, 0, WIDTH, HEIGHT);
		overlay.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));

		Marker north = marker("Northville");
		Marker east = marker("Eastmark");
		assertTrue(north.isVisible() && east.isVisible());
		// Facing north, Northville straight ahead falls on the centre column, 240 px, within 1 px.
		assertEquals(WIDTH / 2f, north.getUIPos().x, 1f);
		// Eastmark, about 15° to the right, must sit more than 50 px right of centre yet still on
		// screen.
		assertTrue(east.getUIPos().x > WIDTH / 2f + 50 && east.getUIPos().x < WIDTH);
		assertTrue(north.getUIPos().y > 0 && north.getUIPos().y < HEIGHT);
		/* 50 m above the viewer's fix: above the horizon */
		assertTrue(north.getUIPos().y < HEIGHT / 2f - 10);
		/* Behind the camera */
		assertFalse(marker("Twin1").isVisible());
		// The group lies with the twins behind the camera, so it is hidden too.
		assertFalse(marker("2 POIs").isVisible());
	}

	/** With the address of the resource: the stand-in of GeoNames, answering with the places around a fix in the Fens. */
	@Test
	public void findsThePlacesThatGeoNamesGivesAround() throws Exception {
		// Started for this test; setUp's HttpServer is still running but is no longer the
		// configured address.
		StandInServer.start();
		// With the override removed, the activity uses its own service address for the query.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefFile", Context.MODE_PRIVATE).edit().remove("ar_wikipedia_url").commit();
		fixAt(50.45, 6.05);
		/* A new view starts from that fix */
		m_Activity = Robolectric.buildActivity(MIXARESampleActivity.class, new Intent()).setup().get();
		waitForThePlaces();

		// Five places are expected for this fix; three of them are checked by name below.
		assertEquals("5 places found", ((TextView) m_Activity.findViewById(R.id.ar_status)).getText().toString());
		assertTrue(names().containsAll(java.util.Arrays.asList("Lake Inn", "Warche festival", "Spa Christmas market")));
	}

	@Test
	public void markerListOpensThePlacePage() {
		// The tap only records the started Intent, so the list activity is built from it by hand.
		m_Activity.findViewById(R.id.ar_list).performClick();
		Intent next = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(MarkerListActivity.class.getName(), next.getComponent().getClassName());
		MarkerListActivity list = Robolectric.buildActivity(MarkerListActivity.class, next).setup().get();

		/* The active markers by distance, without the group */
		assertEquals("4 places found", list.getTitle().toString());
		ListView lv = list.getListView();
		assertEquals(4, lv.getAdapter().getCount());
		// By distance the order is Twin1 at 1500 m, Twin2 at about 1502 m, Northville at 2100 m
		// and Eastmark at about 2179 m, so row 2 is Northville.
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("Northville", ((TextView) row.findViewById(R.id.marker_title)).getText().toString());
		assertEquals("2.0km", ((TextView) row.findViewById(R.id.marker_distance)).getText().toString());

		lv.performItemClick(row, 2, 2);
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.wbvMain);
		assertEquals("https://en.wikipedia.org/wiki/Northville", shadowOf(web).getLastLoadedUrl());
		assertEquals("Northville", ((TextView) browser.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void categorySwitchedOffInTheFilterListDisappears() throws Exception {
		m_Activity.findViewById(R.id.ar_filters).performClick();
		// Opened for a result, so the filter screen reports back to the AR view.
		ShadowActivity.IntentForResult next = shadowOf(m_Activity).getNextStartedActivityForResult();
		FilterListActivity filters = Robolectric.buildActivity(FilterListActivity.class, next.intent).setup().get();

		/* Highest priority first */
		assertEquals("city", filters.m_Filters.get(0).getTitle());
		// Index of the landmark row in the priority-sorted list; if it stayed -1, getView would
		// fail.
		int landmark = -1;
		for (int i = 0; i < filters.m_Filters.size(); i++)
			if (filters.m_Filters.get(i).getTitle().equals("landmark"))
				landmark = i;
		ListView lv = filters.getListView();
		View row = lv.getAdapter().getView(landmark, null, lv);
		assertEquals("Landmarks", ((TextView) row.findViewById(R.id.datafilter_name)).getText().toString());
		CheckBox box = (CheckBox) row.findViewById(R.id.chkDataFilter);
		assertTrue(box.isChecked());
		// Unticking the box is what changes the filter. The result sent back is RESULT_CANCELED,
		// so the change must take effect whatever the result code is.
		box.setChecked(false);
		filters.finish();
		shadowOf(m_Activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		// With landmarks off, Eastmark, both twins and their group all go, which leaves
		// Northville.
		assertEquals(java.util.Arrays.asList("Northville"), names());
		assertEquals("1 places found", ((TextView) m_Activity.findViewById(R.id.ar_status)).getText().toString());
		File stored = null;
		// AR-Filters is searched for in every folder directly under external storage; if none
		// holds it, stored stays null and the read fails.
		for (File dir : Environment.getExternalStorageDirectory().listFiles())
			if (new File(dir, "AR-Filters").exists())
				stored = new File(dir, "AR-Filters");
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(stored)) {
			saved.load(in);
		}
		// Each category is saved as a Properties entry that holds true or false.
		assertEquals("false", saved.getProperty("landmark"));
		assertEquals("true", saved.getProperty("city"));
	}
}
