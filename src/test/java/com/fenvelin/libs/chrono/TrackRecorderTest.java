/*
 * Records trails through the service's RecorderSubservice and checks TrackRecorder's points,
 * length, counter figures and saved files. setUp builds a fresh process state, enables the GPS
 * provider and starts QuataDorService, and tearDown stops its timers so they don't run into the
 * next test. Fixes go in through ServiceTestState.fix, and the order of the start, pause and
 * restart calls decides which fixes count. The second test saves with upload and checks that only
 * the accepted trail is marked as sent.
 */
package com.fenvelin.libs.chrono;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.managers.SentTrailsManager;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.RecorderSubservice;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;

/**
 * Recording through the service's recorder interface (as the counter screen drives it), with
 * GPS fixes fed through Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRecorderTest {

	private QuataDorService service;
	private RecorderSubservice recorder;

	@Before
	public void setUp() throws Exception {
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		service = ServiceTestState.startService();
		recorder = service.getRecorderInterface();
	}

	@After
	public void tearDown() {
		ServiceTestState.stopTimers(service);
	}

	@Test
	public void figuresAndSavedTrailOfARecording() throws Exception {
		// A weight of 80, used by the calorie figure checked below.
		FenvelinApplication.getPreferences().edit().putInt("weigth", 80).commit();
		// Writes an elevation tile covering the fixes, so the ascent comes from the model and not
		// from GPS altitudes.
		writeRisingDtm();
		TrackRecorder tr = TrackRecorder.getInstance();

		recorder.startTrackRecording();
		assertEquals(AbstractTrackRecorder.STATE_RECORDING, tr.getCurrentStatus());
		// Starting a recording turns the location manager on; pausing turns it off again.
		assertTrue(FenvelinLocationManager.getInstance().isStarted());
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);
		fix(50.002, 4.0, 125, 5);
		// An accuracy of 90 keeps this fix off the trail, but it still counts among the unfiltered
		// points.
		fix(50.002, 4.0005, 126, 90); // too inaccurate for the trail

		recorder.pauseTrackRecording();
		assertEquals(AbstractTrackRecorder.STATE_PAUSED, tr.getCurrentStatus());
		assertFalse(FenvelinLocationManager.getInstance().isStarted());
		// Dropped because the GPS is off; it is in neither list.
		fix(50.006, 4.0, 140, 5); // GPS is off while paused

		recorder.startTrackRecording();
		// No distance is added from 50.002 to 50.010: the trail length only adds steps taken
		// within a recording stretch.
		fix(50.010, 4.0, 160, 5); // the way walked during the pause is not counted
		fix(50.011, 4.0, 170, 5);

		// Trail: the five accurate fixes taken while recording. Unfiltered: those five plus the
		// inaccurate one.
		assertEquals(5, tr.getTrailpoints().size());
		assertEquals(6, tr.unfilteredPoints.size());
		// Three steps of 0.001 degree of latitude, about 111.2 m each, add up to about 333.6 m.
		double expected = GeoUtils.distanceBetween(50.000, 4.0, 50.001, 4.0) + GeoUtils.distanceBetween(50.001, 4.0, 50.002, 4.0)
				+ GeoUtils.distanceBetween(50.010, 4.0, 50.011, 4.0);
		assertEquals(expected, tr.getTrailLength(), 0.5);
		assertEquals(333.6, tr.getTrailLength(), 1.5);

		// what the counter screen shows
		RecordMeasureManager measures = RecordMeasureManager.getInstance();
		// 333.6 m is shown as 0.3 km.
		assertEquals("0.3", measures.getMeasures().get(5).getValue()); // distance, km
		assertEquals("00:00:06", measures.getMeasures().get(6).getValue()); // duration
		// Following the comment, 80 kg × 0.334 km = 26.7, shown rounded as 27.
		assertEquals("27", measures.getMeasures().get(16).getValue()); // calories: 80 kg x 0.334 km
		// The climb and descent are only filled in once updateDeniv has run over the tile through
		// the HGT reader.
		Chrono.getInstance().updateDeniv(DtmUtils.getHgtReader());
		// The ground rises northwards the whole way and the fixes span 0.011 degree, about 13 rows
		// of 3 arc-seconds at 10 m each, so roughly 130 m of climb and no descent.
		assertEquals("130", measures.getMeasures().get(17).getValue()); // ascent from the elevation model
		assertEquals("0", measures.getMeasures().get(18).getValue()); // descent

		// stop: save
		recorder.pauseTrackRecording();
		// Writes the paused recording with its name, description, activity 1 and difficulty 2, the
		// values checked on the saved entry below.
		assertEquals(AbstractTrackRecorder.RESULT_OK, tr.WriteTrailToFile("Morning walk", "Along the river", 1, 2, "en"));
		// Clearing after the save empties the points and leaves the recorder idle.
		recorder.stopAndClearTrackRecording();
		assertEquals(AbstractTrackRecorder.STATE_NOT_RECORDING, tr.getCurrentStatus());
		assertEquals(0, tr.getTrailpoints().size());

		File dir = new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName());
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(dir, "locallist.o")));
		Tracks tracks = (Tracks) ois.readObject();
		ois.close();
		assertEquals(1, tracks.getSize());
		Track t = tracks.getTrack(0);
		assertEquals("Morning walk", t.getName());
		assertEquals(333, t.getDistance(), 2);
		assertEquals(1, t.getActivity());
		assertEquals(2, t.getDifficulty());
		// The start latitude, 50.000, in millionths of a degree.
		assertEquals(50000000, t.getLat());
		GPXObject gpx = GPXUtils.ConvertGPXToObject(t.getTrailID());
		// The saved trail holds only the filtered points, and its last point is the last fix.
		assertEquals(5, gpx.getTrailPoints().size());
		assertEquals(50.011, gpx.getTrailPoints().get(4).getLatitude(), 1e-9);
	}

	@Test
	public void saveAndSendUploadsTheTrailForAKnownUserOnly() throws Exception {
		// The upload goes to the server StandInServer starts.
		StandInServer.start();
		TrackRecorder tr = TrackRecorder.getInstance();
		recorder.startTrackRecording();
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);
		recorder.pauseTrackRecording();

		FenvelinApplication.getPreferences().edit().putString("username", "mallory").putString("password", "guess").commit();
		// An account the server refuses makes the send fail with RESULT_SEND_ERROR. The list still
		// gains an entry, since two trails are counted below.
		assertEquals(AbstractTrackRecorder.RESULT_SEND_ERROR, tr.WriteTrailToFileAndSend("Refused", "", 1, 1, 0, "en"));

		FenvelinApplication.getPreferences().edit().putString("username", "alice").putString("password", "alice-pass").commit();
		assertEquals(AbstractTrackRecorder.RESULT_OK, tr.WriteTrailToFileAndSend("Sent walk", "", 1, 1, 0, "en"));
		File dir = new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName());
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(dir, "locallist.o")));
		Tracks tracks = (Tracks) ois.readObject();
		ois.close();
		for (int i = 0; i < tracks.getSize(); i++) {
			Track t = tracks.getTrack(i);
			// Only the trail whose upload succeeded is recorded as sent by SentTrailsManager.
			assertEquals(t.getName().equals("Sent walk"), SentTrailsManager.isTrailSent(t.getTrailID()));
		}
		assertEquals(2, tracks.getSize());
	}

	/**
	 * Elevation tile N50E004 rising 10 m for each 3" row northwards (row 0 at the south edge), in
	 * the folder the app reads elevation tiles from.
	 */
	private static void writeRisingDtm() throws Exception {
		File dir = DtmUtils.getDtmDirectory();
		dir.mkdirs();
		DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(new File(dir, "N50E004.hgt"))));
		// 1201 by 1201 big-endian 16-bit heights, with the north row written first. File row 0
		// gets 1200 × 10 = 12000 m and the last, southern row gets 0.
		for (int fileRow = 0; fileRow < 1201; fileRow++) {
			int southRow = 1200 - fileRow;
			for (int col = 0; col < 1201; col++)
				out.writeShort(southRow * 10);
		}
		out.close();
	}
}
