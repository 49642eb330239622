/*
 * Stores a trail file as 1001.xml, converts it with GPXUtils.ConvertGPXToObject, deletes
 * locallist.o, and checks that TracksRecovery.recoverLocalTracksList rebuilds the list entry from
 * the stored trail. Name, activity, distance, duration, climb, start latitude and author all come
 * from the GPX metadata and extensions.
 */
package com.fenvelin.libs;

import static org.junit.Assert.assertEquals;

import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.Track;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rebuilding the phone's list from the trails stored as &lt;id&gt;.o. */
@RunWith(RobolectricTestRunner.class)
public class TracksRecoveryTest {

	@Test
	public void aLostListIsRebuiltFromTheStoredTrails() throws Exception {
		// The extensions carry the figures the entry shows: activity 5, distance 4200, duration
		// 90, and thg 80, read back as the uphill value.
		GPXImporterTest.write(new File(GPXImporterTest.storage(), "1001.xml"), "<gpx version=\"1.1\">"
				+ "<metadata><name>Plain name</name><name lang=\"de\">Runde</name><name lang=\"en\">Loop</name><author>alice</author></metadata>"
				+ "<trk><extensions><activity>5</activity><distance>4200</distance><duration>90</duration><thg>80</thg></extensions>"
				+ "<trkseg><trkpt lat=\"50.5\" lon=\"6.1\"/><trkpt lat=\"50.6\" lon=\"6.2\"/></trkseg></trk></gpx>");
		GPXUtils.ConvertGPXToObject(1001);
		// With the list gone, only the converted trail is left for the recovery to work from.
		new File(GPXImporterTest.storage(), "locallist.o").delete();

		TracksRecovery.recoverLocalTracksList();

		Track t = TrailsManagerTest.readList("locallist.o").getTrackById(1001);
		// the name in the device language (en) wins over the plain one
		assertEquals("Loop", t.getName());
		assertEquals(5, t.getActivity());
		assertEquals(4200, t.getDistance());
		assertEquals(90, t.getTime());
		assertEquals(80, t.getUphill());
		// The first point's latitude, 50.5, in millionths of a degree.
		assertEquals(50500000, t.getLat());
		assertEquals("alice", t.getUsername());
	}
}
