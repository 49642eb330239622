/*
 * Resets by reflection the static state a new process would not have, starts the service through
 * ServiceRunner, stops the alarm timers and feeds simulated GPS fixes. Tests call newProcess
 * before startService, then call fix as often as needed and stopTimers in teardown. newProcess
 * also stops and unbinds any service left from before.
 */
package com.fenvelin.service.sub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.fenvelin.globals.S;
import com.fenvelin.libs.BatteryEconomizer;
import com.fenvelin.libs.TrailFollowingChecker;
import com.fenvelin.libs.chrono.Chrono;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.db.VectorialMapDatabase;
import com.fenvelin.libs.managers.AbstractLocationManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.ServiceRunner;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Test support for the service and the recorder. Robolectric keeps static fields from one test to
 * the next while each test gets a new application: newProcess drops the singletons as a new
 * process would, stopTimers ends the service's timer threads at the end of a test.
 */
public final class ServiceTestState {

	private ServiceTestState() {
	}

	public static void newProcess() throws Exception {
		// the service of the previous "process" goes with it
		Field f = ServiceRunner.class.getDeclaredField("instance");
		f.setAccessible(true);
		// The old runner is unbound while it still exists, and the looper is idled so the
		// unbinding callbacks run before the field is cleared.
		ServiceRunner old = (ServiceRunner) f.get(null);
		if (old != null) {
			if (old.getService() instanceof QuataDorService)
				stopTimers((QuataDorService) old.getService());
			Method unbind = ServiceRunner.class.getDeclaredMethod("doUnbindService");
			unbind.setAccessible(true);
			unbind.invoke(old);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With the field cleared, the next getInstance creates and binds a new runner.
		f.set(null, null);
		Field rf = TrackRecorder.class.getDeclaredField("instance");
		rf.setAccessible(true);
		// The recorder's database is closed before its instance is dropped, so that the next
		// recorder opens its own.
		if (rf.get(null) != null)
			((TrackRecorder) rf.get(null)).closeDB();
		rf.set(null, null);
		Chrono.chrono = null;
		// Each name must match the declared field exactly; a renamed field makes getDeclaredField
		// throw NoSuchFieldException and fails every test that uses this.
		setStatic(AbstractLocationManager.class, "instance_for_app_context", null);
		setStatic(AbstractLocationManager.class, "started", false);
		setStatic(ProjectionLocationManager.class, "instance_for_phone_and_tablet", null);
		setStatic(RoadBookManager.class, "SINGLETON", null);
		setStatic(PreferencesManager.class, "instance_for_app_context", null);
		setStatic(RecordMeasureManager.class, "recordmanager", null);
		setStatic(HgtReader.class, "instance", null);
		setStatic(VectorialMapDatabase.class, "singleton", null);
		// Counters go back to zero, and the battery's position list gets a new empty list rather
		// than null.
		setStatic(TrailFollowingChecker.class, "outoftrailcount", 0);
		setStatic(BatteryEconomizer.class, "nopositioncount", 0);
		setStatic(BatteryEconomizer.class, "lastpositions", new ArrayList<Object>());
		S.mustOnlyShowNotifRecord = false;
	}

	/** the app's service, started and bound as the application does it */
	public static QuataDorService startService() {
		// getInstance creates and binds the runner, and idling the looper lets the binding
		// complete before the service is read.
		ServiceRunner runner = ServiceRunner.getInstance();
		shadowOf(Looper.getMainLooper()).idle();
		return (QuataDorService) runner.getService();
	}

	public static void stopTimers(QuataDorService service) {
		// Accepts null so that teardown also works in tests that never started a service.
		if (service == null)
			return;
		AlarmSubservice alarm = service.getAlarmInterface();
		if (alarm.mTimerAlarmCheck != null)
			alarm.mTimerAlarmCheck.cancel();
		alarm.mTimerPOICheck.cancel();
		alarm.mTimerBatteryCheck.cancel();
	}

	public static void enableGpsProvider() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** a GPS fix as the device gives it, then one second of the main thread */
	public static void fix(double latitude, double longitude, double altitude, float accuracy) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAltitude(altitude);
		l.setAccuracy(accuracy);
		// Stamped with both the current wall clock and elapsed realtime, so the fix looks current
		// by either clock.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// idleFor moves the main looper's clock on by one second and runs whatever falls due, so
		// each fix advances simulated time by one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
