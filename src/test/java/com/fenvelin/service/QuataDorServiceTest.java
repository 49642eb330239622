/*
 * Simulates a process dying while a track is being recorded, and checks that the next process
 * brings the recording back. The first half starts the service, starts recording and feeds two GPS
 * fixes while collecting the events the service sends. The second half drops the singletons as a
 * new process would, lets the application restore its state and starts the service again. It then
 * checks the recorder's state, points and length, the foreground notification, and that later
 * fixes still extend the recording.
 */
package com.fenvelin.service;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.chrono.AbstractTrackRecorder;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.main.Dispatcher;
import com.fenvelin.service.sub.RecorderSubservice;
import com.fenvelin.service.sub.ServiceTestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QuataDorServiceTest {

	private QuataDorService service;

	@After
	public void tearDown() {
		ServiceTestState.stopTimers(service);
	}

	@Test
	public void restoresRecordingAfterAbnormalExit() throws Exception {
		// newProcess clears the singletons that Robolectric keeps from earlier tests, and the GPS
		// provider is switched on so that simulated fixes reach the location manager.
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		service = ServiceTestState.startService();
		final ArrayList<Integer> events = new ArrayList<Integer>();
		// The listener stays attached to the first process's runner, so the event checks below
		// apply only to the first half.
		ServiceRunner.getInstance().addServiceListener(new ServiceEventListener() {
			public void onEvent(int event, Object args) {
				events.add(event);
			}
		});
		service.getRecorderInterface().startTrackRecording();
		assertTrue(events.contains(RecorderSubservice.EVENT_TRACK_RECORDING_STARTED));
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);
		assertTrue(events.contains(RecorderSubservice.EVENT_TRACK_UPDATED));
		assertTrue(events.contains(RecorderSubservice.EVENT_CHRONO_UPDATED));
		// The timer threads are stopped before the reset so that none keeps running against the
		// singletons about to be dropped.
		ServiceTestState.stopTimers(service);

		// The process dies while recording; at the next start the application finds its
		// "anormalExit" flag and the service comes back.
		ServiceTestState.newProcess();
		((FenvelinApplication) RuntimeEnvironment.getApplication()).restoreApplicationState();
		FenvelinLocationManager.getInstance();
		service = ServiceTestState.startService();

		TrackRecorder tr = TrackRecorder.getInstance();
		// The recorder comes back already recording, without startTrackRecording being called
		// again.
		assertEquals(AbstractTrackRecorder.STATE_RECORDING, tr.getCurrentStatus());
		assertEquals(2, tr.getTrailpoints().size());
		// The two fixes are 0.001° of latitude apart, about 111.2 m, which is the expected length
		// within 1 m.
		assertEquals(111.2, tr.getTrailLength(), 1);
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		// The saved intent is the one the notification's PendingIntent opens when tapped.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Dispatcher.class.getName(), tap.getComponent().getClassName());
		assertEquals("showRecord", tap.getStringExtra("notif_action"));
		// the location manager took back the use the recorder held, so the recording goes on
		assertTrue(FenvelinLocationManager.getInstance().isStarted());
		fix(50.002, 4.0, 120, 5);
		// The third fix joins the two restored points in the same recording.
		assertEquals(3, tr.getTrailpoints().size());
	}
}
