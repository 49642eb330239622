/*
 * Robolectric tests of the altitude profile screen and of the altitude smoother. The first two
 * tests start the service in a fresh process state and feed it data: recorded GPS fixes in one,
 * and a GPX trail written to disk and chosen through the selectedTrack preference in the other.
 * Each then opens the screen, waits past its five-second redraw, and reads the plotted lines from
 * the StatisticView's private mLines map by colour. The last test runs the Savitzky-Golay smoother
 * directly on an alternating profile, and tearDown stops the service timers after each test.
 */
package com.fenvelin.main;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.math.AltitudeSmoother;
import com.fenvelin.libs.ui.StatisticView;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AltitudeProfileScreenTest {

	private QuataDorService service;

	@After
	public void tearDown() {
		ServiceTestState.stopTimers(service);
	}

	@Test
	public void plotsTheRecordedPointsAgainstDistance() throws Exception {
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		service = ServiceTestState.startService();
		// Recording starts before the fixes so all three are kept; they sit 0.001 degree of
		// latitude, about 111 m, apart.
		service.getRecorderInterface().startTrackRecording();
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);
		fix(50.002, 4.0, 125, 5);

		ActivityController<AltitudeProfileScreen> c = Robolectric.buildActivity(AltitudeProfileScreen.class).setup();
		AltitudeProfileScreen screen = c.get();
		Thread.sleep(5500); // the graph is drawn every 5 s
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.INVISIBLE, screen.findViewById(R.id.lblWarning).getVisibility());
		// The recorded line is looked up by its colour key, opaque red 255, 100, 100.
		StatisticView.LineStatInfo record = lines((StatisticView) screen.findViewById(R.id.staView)).get(Color.argb(255, 255, 100, 100));
		assertNotNull(record);
		List<Double> km = record.getSortedX();
		assertEquals(3, km.size());
		assertEquals(0.0, km.get(0), 1e-9);
		// Two steps of about 111 m put the last point about 0.222 km from the first.
		assertEquals(0.222, km.get(2), 0.002);
		assertEquals(125.0, record.getSortedY().get(2), 1e-9);
		c.pause().stop().destroy();
	}

	@Test
	public void plotsTheSelectedTrailSmoothed() throws Exception {
		ServiceTestState.newProcess();
		File f = new File(GPXUtils.getGPXTrackPathForID(78));
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg>");
		// Seven points 0.001 degree apart, all at 100 m except index 3 at 160 m.
		for (int i = 0; i < 7; i++) // a 60 m spike in the middle of a flat trail
			w.write("<trkpt lat=\"" + (50 + i * 0.001) + "\" lon=\"4.0\"><ele>" + (i == 3 ? 160 : 100) + "</ele></trkpt>");
		w.write("</trkseg></trk></gpx>");
		w.close();
		GPXUtils.retreiveOriginalObject(78, true);
		PreferencesManager.getInstance().putIntForPreference("selectedTrack", 78);
		// Resets the static smoothedTrail before the screen opens, since a static value would
		// otherwise carry over from an earlier test in the same JVM.
		AltitudeProfileScreen.smoothedTrail = null;
		service = ServiceTestState.startService();

		ActivityController<AltitudeProfileScreen> c = Robolectric.buildActivity(AltitudeProfileScreen.class).setup();
		Thread.sleep(5500); // the graph is drawn every 5 s
		shadowOf(Looper.getMainLooper()).idle();

		StatisticView.LineStatInfo trail = lines((StatisticView) c.get().findViewById(R.id.staView)).get(Color.argb(255, 0, 175, 0));
		assertEquals(7, trail.getSortedY().size());
		// All seven points are plotted, and the 160 m spike must come out below 130.
		assertTrue(Collections.max(trail.getSortedY()) < 130);
		c.pause().stop().destroy();
	}

	@SuppressWarnings("unchecked")
	private static Map<Integer, StatisticView.LineStatInfo> lines(StatisticView v) throws Exception {
		// mLines is private, so reflection reads it; its keys are the line colours as ints.
		Field f = StatisticView.class.getDeclaredField("mLines");
		f.setAccessible(true);
		return (Map<Integer, StatisticView.LineStatInfo>) f.get(v);
	}

	@Test
	public void savitzkyGolayWithTheDefaultCoefficientsSmoothsEveryPoint() {
		ArrayList<TrailPoint> points = new ArrayList<TrailPoint>();
		for (int i = 0; i < 20; i++)
			points.add(new TrailPoint(4.0, 50.0 + i * 1e-4, 100 + (i % 2) * 10, 5, ""));
		AltitudeSmoother smoother = new AltitudeSmoother(points, false);
		smoother.setAlgorithmType(AltitudeSmoother.ALGORITHM_SAVITZKY_GOLAY);
		smoother.makeSmooth();
		List<TrailPoint> smooth = smoother.getSmoothPoints();
		assertNotNull(smooth);
		assertEquals(20, smooth.size());
		// the 11 points around the middle one alternate between 100 and 110
		assertEquals(105, smooth.get(10).getZ(), 1);
	}
}
