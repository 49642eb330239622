/*
 * Runs a second WearableObjectCommunicationManager in the test process as the watch and
 * QuataDorService as the phone, then checks traffic in both directions. setUp connects the watch
 * first, starts the service, binds a listener that records event codes and waits for both ends to
 * find each other; tearDown disconnects both. Callbacks only append to lists, and waitFor polls
 * those lists while running the main looper, so assertions run only once the awaited event or
 * acknowledgement has arrived.
 */
package com.fenvelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.parser.GPXHandler;
import com.fenvelin.parser.GPXHandlerImpl;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXParser;
import com.fenvelin.service.FenvelinService;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.CommunicationSubservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The phone (QuataDorService and its CommunicationSubservice) linked to a watch end in the process. */
@RunWith(RobolectricTestRunner.class)
public class WearableObjectCommunicationManagerTest {

	/**
	 * A trail of three track points, counted again after the round trip.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Col du Lac</name><trkseg>"
			+ "<trkpt lat=\"45.10\" lon=\"6.10\"/><trkpt lat=\"45.11\" lon=\"6.12\"/><trkpt lat=\"45.12\" lon=\"6.13\"/>"
			+ "</trkseg></trk></gpx>";

	private QuataDorService phone;
	private WearableObjectCommunicationManager watch;
	/**
	 * Written by callbacks and read by the test thread while callbacks may still be adding; a
	 * copy-on-write list lets contains run during those writes.
	 */
	private final List<Integer> phoneEvents = new CopyOnWriteArrayList<Integer>();
	private final List<WearableObject> watchReceived = new CopyOnWriteArrayList<WearableObject>();
	private final List<WearableObject> watchAcked = new CopyOnWriteArrayList<WearableObject>();

	@Before
	public void setUp() throws Exception {
		// the watch runs the same manager; its constructor is private (one per device)
		Constructor<WearableObjectCommunicationManager> c = WearableObjectCommunicationManager.class
				.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		watch = c.newInstance(RuntimeEnvironment.getApplication());
		watch.addWearableObjectReceiverListener(new WearableObjectReceiverListener() {
			public boolean onWearableObjectReceived(WearableObject o) {
				watchReceived.add(o);
				// Returns true for every object it receives.
				return true;
			}

			public void onACKReceived(WearableObject wo) {
				watchAcked.add(wo);
			}

			public void onACKFailed(WearableObject wo) {
			}

			public void onError(WearableObject wo, Exception e) {
			}
		});
		watch.connect();
		// the watch is on before the phone's service starts, so each end finds the other
		phone = Robolectric.setupService(QuataDorService.class);
		((FenvelinService.FenvelinServiceBinder) phone.onBind(null)).addListener((event, args) -> phoneEvents.add(event));
		// Runs the work that the service start posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300); // both ends look up their peer node on a worker thread
	}

	@After
	public void tearDown() {
		watch.removeListenerAndDisconnect();
		// Removes the phone's listeners so nothing carries over to the next test.
		phone.getReceiverInterface().removeListeners();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives the condition five seconds, checking it every 20 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			// Idles the main looper on each pass, so callbacks posted there run while the test
			// waits.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void trailSentToWatchIsReceivedAndAcknowledged() throws Exception {
		GPXHandler handler = new GPXHandlerImpl();
		new GPXParser(handler, null).parse(new InputSource(new StringReader(GPX)));
		WearableObject wo = new WearableObject(handler.getGPXObject());
		// The tag must come back unchanged on the watch side.
		wo.setTag(1234);

		phone.getReceiverInterface().sendWearableObject(wo);

		// Waits for the phone to report the watch's acknowledgement; only then are the watch's
		// received objects checked.
		waitFor(() -> phoneEvents.contains(CommunicationSubservice.EVENT_WEAR_ACK_RECEIVED));
		assertEquals(1, watchReceived.size());
		WearableObject received = watchReceived.get(0);
		assertEquals(1234, received.getTag());
		// Three points show that the trail arrived whole.
		assertEquals(3, ((GPXObject) received.getSerializable()).getTrailPoints().size());
	}

	@Test
	public void recordThenPauseFromWatchStartsAndStopsRecording() throws Exception {
		// The recorder is a single shared instance, so it is stopped first to start from a known
		// state.
		TrackRecorder.getInstance().stopRecording();
		Command record = new Command("RECORD");
		record.setTag(79);
		watch.sendWearableObject(record);
		// Waits for the watch's acknowledgement of this exact command before reading the recorder
		// state.
		waitFor(() -> watchAcked.contains(record));
		assertEquals(TrackRecorder.STATE_RECORDING, TrackRecorder.getInstance().getCurrentStatus());
		assertTrue(phoneEvents.contains(CommunicationSubservice.EVENT_WEAR_COMMAND_RECEIVED));

		Command pause = new Command("PAUSE");
		pause.setTag(79);
		watch.sendWearableObject(pause);
		waitFor(() -> watchAcked.contains(pause));
		assertEquals(TrackRecorder.STATE_NOT_RECORDING, TrackRecorder.getInstance().getCurrentStatus());
	}

	@Test(expected = IllegalArgumentException.class)
	public void commandWithSeparatorIsRefused() throws Exception {
		// A ';' in the command text is refused with IllegalArgumentException.
		phone.getReceiverInterface().sendCommand(79, "GO;NOW");
	}
}
