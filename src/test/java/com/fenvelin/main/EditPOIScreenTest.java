/*
 * Records a short track through the service from two GPS readings, then adds a point of interest
 * as the map's button does and edits it in EditPOIScreen. A second point is added and then
 * cancelled. A simulated new process restores the recorder, which must still hold the edited
 * point, and writing the trail must carry that point into the saved GPX file.
 */
package com.fenvelin.main;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditPOIScreenTest {

	/**
	 * Kept in a field so the teardown can stop the service's timers even when an assert fails
	 * partway through.
	 */
	private QuataDorService service;

	@After
	public void tearDown() {
		// Stops the timers of the service started by the test.
		ServiceTestState.stopTimers(service);
	}

	@Test
	public void addAPointOfInterestWhileRecording() throws Exception {
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		service = ServiceTestState.startService();
		service.getRecorderInterface().startTrackRecording();
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);

		// the map's POI button: a new point at the position, then the editor (code 140)
		TrackRecorder tr = TrackRecorder.getInstance();
		PointOfInterest p = new PointOfInterest();
		// Coordinates are stored in microdegrees, so the last reading, 50.001 and 4.0, becomes
		// 50001000 and 4000000.
		p.setLat(FenvelinLocationManager.getInstance().getLatitude() * 1e6);
		p.setLongitude(FenvelinLocationManager.getInstance().getLongitude() * 1e6);
		// Names and ids follow the recorder's last id. With none recorded yet, this point becomes
		// Point 1 with idRecorder 1.
		p.addName("all", "Point " + (tr.getLastIdPOI() + 1));
		p.addDesc("all", "");
		p.setType("recorder");
		p.idRecorder = tr.getLastIdPOI() + 1;
		tr.addPOI(p);
		// The editor learns from preferences which point to show: the index of the point just
		// added, with newPOI set to 1.
		FenvelinApplication.getPreferences().edit().putInt("indexPOI", tr.POIS.size() - 1).putInt("newPOI", 1)
				.putBoolean("ScreenOnlyPOI", false).commit();

		EditPOIScreen editor = Robolectric.buildActivity(EditPOIScreen.class).setup().get();
		assertEquals("Point 1", ((EditText) editor.findViewById(R.id.poi_name)).getText().toString());
		((EditText) editor.findViewById(R.id.poi_name)).setText("Spring");
		((EditText) editor.findViewById(R.id.poi_description)).setText("Fresh water");
		editor.findViewById(R.id.btnOK).performClick();
		// OK ends the editor with result code 100.
		assertEquals(100, shadowOf(editor).getResultCode());

		// a second point, given up
		PointOfInterest q = new PointOfInterest();
		tr.addPOI(q);
		// addPOI numbers the second point 2, one after the first.
		assertEquals(2, q.idRecorder);
		FenvelinApplication.getPreferences().edit().putInt("indexPOI", tr.POIS.size() - 1).putInt("newPOI", 1).commit();
		EditPOIScreen second = Robolectric.buildActivity(EditPOIScreen.class).setup().get();
		second.findViewById(R.id.btnCancel).performClick();
		// Cancelling the new point takes it out of the recorder, leaving only the edited one.
		assertEquals(1, tr.POIS.size());

		// the point is kept with the recording and saved with the trail
		service.getRecorderInterface().pauseTrackRecording();
		// After the pause, a new process state; init must rebuild the recorder's points with the
		// edited name.
		ServiceTestState.newProcess();
		TrackRecorder restored = TrackRecorder.getInstance();
		restored.init();
		assertEquals("Spring", restored.POIS.get(0).getName().get("all"));
		restored.WriteTrailToFile("With a spring", "", 1, 1, "en");
		GPXObject gpx = GPXUtils.ConvertGPXToObject(-1); // the first trail of the phone list
		assertEquals(1, gpx.getPoints().size());
		assertEquals("Fresh water", gpx.getPoints().get(0).getDesc().get("all"));
		// 50001000 / 1e6 gives back the 50.001 latitude of the last reading.
		assertEquals(50.001, gpx.getPoints().get(0).getLat() / 1e6, 1e-6);
	}
}
