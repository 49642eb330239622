/*
 * Loads a straight trail, hands its points to ProjectionLocationManager and RoadBookManager, and
 * starts the location manager with the map screen flagged on. It then feeds fixes and reads the
 * arrow angle RoadBookManager computes. The points and bounds are all set before the first fix
 * arrives. The second fix comes after the followed direction is inverted and the projection's
 * two-second spacing has passed.
 */
package com.fenvelin.libs.managers;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.service.sub.ServiceTestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * The road-book arrow: each fix the location manager receives projects the position on the
 * followed trail and averages the bearings of the trail points ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadBookManagerTest {

	@Before
	public void setUp() throws Exception {
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
	}

	@Test
	public void arrowPointsAlongTheTrailAhead() throws Exception {
		// a trail heading north-east (as many degrees north as east), loaded as the map loads it
		File f = new File(GPXUtils.getGPXTrackPathForID(77));
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg>"
				+ "<trkpt lat=\"50.000\" lon=\"4.000\"/><trkpt lat=\"50.002\" lon=\"4.002\"/>"
				+ "<trkpt lat=\"50.004\" lon=\"4.004\"/><trkpt lat=\"50.006\" lon=\"4.006\"/></trkseg></trk></gpx>");
		w.close();
		GPXObject gpx = GPXUtils.retreiveOriginalObject(77, true);
		ProjectionLocationManager plm = ProjectionLocationManager.getInstanceForPhoneAndTablet();
		plm.setTrailPoints(gpx.getTrailPoints());
		BBOX bbox = gpx.getBBox();
		// Both box types take the same four values here, in the order xmin, xmax, ymin, ymax.
		plm.setBBox(new Bounds(bbox.xmin, bbox.xmax, bbox.ymin, bbox.ymax));
		RoadBookManager.getInstance().setTrailPoints(gpx.getTrailPoints());
		// The map screen flag is set before startifneeded.
		PreferencesManager.getInstance().putBooleanForPreference("mapScreen.isOn", true);
		FenvelinLocationManager.getInstance().startifneeded();

		// A fix just past the second trail point and slightly off the line.
		fix(50.0021, 4.0021, 100, 5);

		Double angle = RoadBookManager.getInstance().getOldCalculatedAngle();
		assertNotNull(angle);
		// Equal steps in latitude and longitude give 45 degrees, so the angle is worked out on
		// degree differences rather than ground distances.
		assertEquals(45.0, angle, 0.5);
		assertEquals(5, RoadBookManager.getInstance().getSamples().size());

		// walking the trail the other way round: the arrow turns south-west
		plm.invertFollowedDirection();
		// Waiting just over 2 s lets the next fix reach the projection.
		Thread.sleep(2100); // the projection runs at most every 2 s
		fix(50.0031, 4.0031, 100, 5);
		// -135 points the opposite way to 45 on a scale from -180 to 180.
		assertEquals(-135.0, RoadBookManager.getInstance().getOldCalculatedAngle(), 0.5);
	}
}
