package com.fenvelin.main;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.fenvelin.libs.ui.StatisticView;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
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
		service.getRecorderInterface().startTrackRecording();
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);
		fix(50.002, 4.0, 125, 5);

		ActivityController<AltitudeProfileScreen> c = Robolectric.buildActivity(AltitudeProfileScreen.class).setup();
		AltitudeProfileScreen screen = c.get();
		Thread.sleep(5500); // the graph is drawn every 5 s
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.INVISIBLE, screen.findViewById(R.id.lblWarning).getVisibility());
		StatisticView.LineStatInfo record = lines((StatisticView) screen.findViewById(R.id.staView)).get(Color.argb(255, 255, 100, 100));
		assertNotNull(record);
		List<Double> km = record.getSortedX();
		assertEquals(3, km.size());
		assertEquals(0.0, km.get(0), 1e-9);
		assertEquals(0.222, km.get(2), 0.002);
		assertEquals(125.0, record.getSortedY().get(2), 1e-9);
		c.pause().stop().destroy();
	}

	@SuppressWarnings("unchecked")
	private static Map<Integer, StatisticView.LineStatInfo> lines(StatisticView v) throws Exception {
		Field f = StatisticView.class.getDeclaredField("mLines");
		f.setAccessible(true);
		return (Map<Integer, StatisticView.LineStatInfo>) f.get(v);
	}
}
