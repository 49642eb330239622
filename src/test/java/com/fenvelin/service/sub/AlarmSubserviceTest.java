/*
 * Runs the service's alarm checks for real. Each test builds or selects a trail, starts the
 * service and then calls waitWithFixes, which keeps feeding GPS fixes and running the main looper
 * until a notification appears or disappears. The off-trail test puts the walker on the trail,
 * then off it, then back. The POI test stands next to the trail's waypoint, and the battery test
 * builds up still positions before the service's own check. Events the service sends go into a
 * list shared with its listener, and every test ends by cancelling the timer threads.
 */
package com.fenvelin.service.sub;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.BatteryEconomizer;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.main.Dispatcher;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.service.ServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's timers (off-trail every 10 s, POIs every 2 s, battery every 60 s) run on their own
 * threads in real time, so these tests feed fixes every second and wait for what they post.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSubserviceTest {

	/**
	 * The trail id under which selectDiagonalTrail writes its file and which it stores as the
	 * selected track.
	 */
	static final int TRAIL = 4242;

	private QuataDorService service;
	/**
	 * Filled by the listener on whichever thread sends the event and read on the test thread,
	 * hence the synchronized blocks on the list itself.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		// Every test starts from fresh singletons with the GPS provider on, before any service
		// exists.
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		// The shadow of this manager records every posted notification by id until it is
		// cancelled.
		nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		ServiceTestState.stopTimers(service);
	}

	@Test
	public void offTrailAlarmOnTheSecondCheckAndCancelledBackOnTrail() throws Exception {
		selectDiagonalTrail();
		// the map shows the trail and follows the GPS
		GPXObject gpx = GPXUtils.retreiveOriginalObject(TRAIL, true);
		ProjectionLocationManager plm = ProjectionLocationManager.getInstanceForPhoneAndTablet();
		plm.setTrailPoints(gpx.getTrailPoints());
		BBOX bbox = gpx.getBBox();
		plm.setBBox(new Bounds(bbox.xmin, bbox.xmax, bbox.ymin, bbox.ymax));
		PreferencesManager.getInstance().putBooleanForPreference("mapScreen.isOn", true);
		FenvelinLocationManager.getInstance().startifneeded();
		// The fix lies on the diagonal's fourth point, (50.003, 4.003), so the projection reports
		// the walker on the track.
		fix(50.003, 4.003, 100, 5);
		assertTrue(plm.isOnTrack());

		startService();
		// The off-trail phase begins only once the service has written "has_been_on_trail" to the
		// preferences.
		assertTrue(waitWithFixes(50.003, 4.003, 12, new Condition() {
			public boolean holds() {
				return App.getPreferences().getBoolean("has_been_on_trail", false);
			}
		}));

		// 180 m east of the trail
		long off = System.currentTimeMillis();
		// Thirty-five seconds leave room for the wait until the next 10 s check plus the two
		// checks needed to raise the alarm.
		assertTrue(waitWithFixes(50.003, 4.006, 35, new Condition() {
			public boolean holds() {
				return notification(AlarmSubservice.NOTIFICATION_QUATADOR_OUTSIDE_TRAIL) != null;
			}
		}));
		// the first check off the trail counts, the second raises the alarm, 10 s later
		assertTrue(System.currentTimeMillis() - off >= 9000);
		assertTrue(hasEvent(AlarmSubservice.EVENT_ALARM_OUTSIDE_TRAIL));
		Intent tap = shadowOf(notification(AlarmSubservice.NOTIFICATION_QUATADOR_OUTSIDE_TRAIL).contentIntent).getSavedIntent();
		assertEquals(Dispatcher.class.getName(), tap.getComponent().getClassName());
		assertEquals("showAlarm", tap.getStringExtra("notif_action"));

		// Back on the trail at (50.004, 4.004), a later check removes the notification within 15
		// s.
		assertTrue(waitWithFixes(50.004, 4.004, 15, new Condition() {
			public boolean holds() {
				return notification(AlarmSubservice.NOTIFICATION_QUATADOR_OUTSIDE_TRAIL) == null;
			}
		}));
	}

	@Test
	public void nearPOIAlertOnce() throws Exception {
		selectDiagonalTrail();
		FenvelinLocationManager.getInstance().startifneeded();
		startService();

		// 10 m from the old mill
		assertTrue(waitWithFixes(50.00509, 4.005, 8, new Condition() {
			public boolean holds() {
				return notification(AlarmSubservice.NOTIFICATION_QUATADOR_NEAR_POI) != null;
			}
		}));
		Notification n = notification(AlarmSubservice.NOTIFICATION_QUATADOR_NEAR_POI);
		assertTrue(n.tickerText.toString().contains("Old mill"));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("showPOI", tap.getStringExtra("notif_action"));
		// The trail's only waypoint is passed as poi_id 0.
		assertEquals(0, tap.getIntExtra("poi_id", -1));
		assertTrue(hasEvent(AlarmSubservice.EVENT_ALARM_NEAR_POI));

		// dismissed, and the walker stays there: no second alert
		nm.cancel(AlarmSubservice.NOTIFICATION_QUATADOR_NEAR_POI);
		// Five more seconds at the same spot allow two or more POI checks, yet none posts the
		// alert again, so the wait must run out.
		assertFalse(waitWithFixes(50.00509, 4.005, 5, new Condition() {
			public boolean holds() {
				return notification(AlarmSubservice.NOTIFICATION_QUATADOR_NEAR_POI) != null;
			}
		}));
	}

	@Test
	public void batterySaverTurnsGpsOffWhenStill() throws Exception {
		FenvelinLocationManager.getInstance().startifneeded();
		PreferencesManager.getInstance().putBooleanForPreference("gpsFollowingEnabled", true);
		// nine checks with the walker standing still; the service's first check is the tenth
		for (int i = 0; i < 9; i++) {
			// Each fix is 0.00001° further north, about 1 m, so the walker counts as standing
			// still; none of the nine may make the sleep needed yet.
			fix(50.0 + i * 0.00001, 4.0, 100, 5);
			assertFalse(BatteryEconomizer.isGPSSleepNeeded());
		}
		startService();
		// The warning comes from the service's first battery check, which sees the tenth still
		// position.
		assertTrue(waitWithFixes(50.0001, 4.0, 5, new Condition() {
			public boolean holds() {
				return notification(AlarmSubservice.NOTIFICATION_QUATADOR_BATTERY_WARNING) != null;
			}
		}));
		// The warning comes with the location manager stopped and GPS following switched off in
		// the preferences.
		assertFalse(FenvelinLocationManager.getInstance().isStarted());
		assertFalse(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled"));
		assertTrue(hasEvent(AlarmSubservice.EVENT_BATTERY_WARNING));
		Intent tap = shadowOf(notification(AlarmSubservice.NOTIFICATION_QUATADOR_BATTERY_WARNING).contentIntent).getSavedIntent();
		assertEquals("showMap", tap.getStringExtra("notif_action"));
	}

	// ------------------------------------------------------------------

	interface Condition {
		boolean holds();
	}

	/**
	 * The listener is added only after the service is bound, so events sent during the start are
	 * not recorded.
	 */
	private void startService() {
		service = ServiceTestState.startService();
		ServiceRunner.getInstance().addServiceListener(new ServiceEventListener() {
			public void onEvent(int event, Object args) {
				synchronized (events) {
					events.add(new Object[] { event, args });
				}
			}
		});
	}

	/**
	 * Takes the same lock as the listener; the first element of each entry is the boxed event id.
	 */
	private boolean hasEvent(int event) {
		synchronized (events) {
			for (Object[] e : events)
				if ((Integer) e[0] == event)
					return true;
		}
		return false;
	}

	/**
	 * Feeds a fix about every second, moving 15 m to and fro so that each one counts as a move,
	 * until the condition holds or the time is up.
	 */
	private boolean waitWithFixes(double lat, double lon, int seconds, Condition c) throws Exception {
		// For example, seconds = 12 allows about twelve rounds of one fix and one second's sleep
		// before returning false.
		long end = System.currentTimeMillis() + seconds * 1000L;
		boolean away = false;
		while (System.currentTimeMillis() < end) {
			// Alternates between the given point and one 0.0001° further north and east, so that
			// consecutive fixes differ.
			away = !away;
			double d = away ? 0.0001 : 0;
			fix(lat + d, lon + d, 100, 5);
			// The timers run on their own threads in real time, so real seconds must pass; idle
			// then runs whatever those threads posted to the main looper.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			if (c.holds())
				return true;
		}
		return false;
	}

	private Notification notification(int id) {
		// Gives the notification still showing under that id, or null once it has been cancelled
		// or was never posted.
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * A trail going north-east from (50.000, 4.000) to (50.010, 4.010) with a point of interest on
	 * it, selected as the followed trail.
	 */
	static void selectDiagonalTrail() throws Exception {
		File f = new File(GPXUtils.getGPXTrackPathForID(TRAIL));
		f.getParentFile().mkdirs();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\">\n");
		sb.append("<wpt lat=\"50.005\" lon=\"4.005\"><name>Old mill</name></wpt>\n<trk><name>Diagonal</name><trkseg>\n");
		// Eleven points, for k = 0 to 10, step 0.001° in both latitude and longitude at elevation
		// 100, so the waypoint at (50.005, 4.005) lies exactly on the sixth point.
		for (int k = 0; k <= 10; k++)
			sb.append("<trkpt lat=\"" + (50.0 + k * 0.001) + "\" lon=\"" + (4.0 + k * 0.001) + "\"><ele>100</ele></trkpt>\n");
		sb.append("</trkseg></trk>\n</gpx>\n");
		FileWriter w = new FileWriter(f);
		w.write(sb.toString());
		w.close();
		// commit writes at once, so the selection is in place before the service is started.
		FenvelinApplication.getPreferences().edit().putInt("selectedTrack", TRAIL).commit();
	}
}
