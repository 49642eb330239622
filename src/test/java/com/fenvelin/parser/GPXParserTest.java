/*
 * Parses small GPX documents through GPXParser with a GPXHandlerImpl and checks the GPXObject that
 * the handler builds. The tests fix which element supplies the trail points: the first trk, or
 * else the rte. They also cover how track extensions fill the Track summary, how names and
 * descriptions are keyed by xml:lang, and how waypoints become points of interest with their
 * media. A point that lacks a coordinate aborts the whole parse with SAXException.
 */
package com.fenvelin.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Reading GPX files into GPXObject. */
@RunWith(RobolectricTestRunner.class)
public class GPXParserTest {

	/**
	 * Wraps the body in a GPX 1.1 root that declares the default namespace and binds an "x" prefix
	 * to urn:ext, so extension elements such as x:activity resolve. The handler is read only after
	 * parse has returned.
	 */
	private static GPXObject parse(String body) throws Exception {
		GPXHandler handler = new GPXHandlerImpl();
		new GPXParser(handler, null).parse(new InputSource(new StringReader(
				"<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:x=\"urn:ext\">" + body + "</gpx>")));
		return handler.getGPXObject();
	}

	@Test
	public void theFirstTrackGivesTheTrailPointsAndSummary() throws Exception {
		GPXObject gpx = parse("<rte><name>Route</name><rtept lat=\"1\" lon=\"1\"/></rte>"
				+ "<trk><name>Boucle</name><extensions><x:activity>5</x:activity><x:distance>4200</x:distance>"
				+ "<x:duration>90</x:duration><x:thg>150</x:thg></extensions>"
				+ "<trkseg><trkpt lat=\"50.5\" lon=\"6.1\"><ele>681.5</ele><time>2014-05-03T09:12:00Z</time></trkpt>"
				+ "<trkpt lat=\"50.6\" lon=\"6.2\"><ele>?</ele></trkpt></trkseg></trk>"
				+ "<trk><name>Second</name><trkseg><trkpt lat=\"9\" lon=\"9\"/></trkseg></trk>");
		// Only the first track's two points are kept; the route point and the second track's point
		// are not added.
		assertEquals(2, gpx.getTrailPoints().size());
		GeoPointer first = gpx.getTrailPoints().get(0);
		// Coordinates are held in millionths of a degree, so 50.5 becomes 50500000.
		assertEquals(50500000, first.getLatitudeE6());
		assertEquals(681.5, first.getElevation(), 0);
		assertEquals("2014-05-03T09:12:00Z", first.getTime());
		// An unreadable ele such as "?" leaves the point at GeoPointer.NO_ELEVATION instead of
		// failing the file.
		assertEquals(GeoPointer.NO_ELEVATION, gpx.getTrailPoints().get(1).getElevation(), 0);
		assertEquals("Boucle", gpx.getTrack().getName());
		assertEquals(5, gpx.getTrack().getActivity());
		assertEquals(4200, gpx.getTrack().getDistance());
		assertEquals(90, gpx.getTrack().getDuration());
		assertEquals(150, gpx.getTrack().getThg());
		// No thl was given among the extensions, so it keeps Track.NO_CLIMB.
		assertEquals(Track.NO_CLIMB, gpx.getTrack().getThl());
		assertEquals("Route", gpx.getRoute().getName());
	}

	@Test
	public void withoutTrackTheRouteGivesTheTrailPoints() throws Exception {
		GPXObject gpx = parse("<rte><rtept lat=\"1.5\" lon=\"2.5\"/><rtept lat=\"1.6\" lon=\"2.6\"/></rte>");
		// With no trk element, getTrack is null and the route's points become the trail points.
		assertNull(gpx.getTrack());
		assertEquals(2, gpx.getTrailPoints().size());
		assertEquals(2.6, gpx.getTrailPoints().get(1).getLongitude(), 0);
	}

	@Test
	public void textsAreKeptByLanguage() throws Exception {
		GPXObject gpx = parse("<metadata><name>Plain</name><name xml:lang=\"fr\">Boucle</name><name xml:lang=\"en\">Loop</name>"
				+ "<desc>About</desc><author><name>Alice</name></author></metadata>"
				+ "<wpt lat=\"50.5\" lon=\"6.1\"><name>Signal</name><desc xml:lang=\"nl\">Top</desc><type>Summit</type>"
				+ "<link href=\"/sdcard/p.jpg\"><text>View</text><type>Image</type></link></wpt>");
		// The untagged name becomes the GPX name, while the names tagged with xml:lang go into
		// getGpxInfoName by language.
		assertEquals("Plain", gpx.getName());
		assertEquals("Loop", gpx.getGpxInfoName().get("en"));
		assertEquals("About", gpx.getDescr());
		assertEquals("Alice", gpx.getAuthor());
		// Languages are listed in the order they first appear, across metadata and waypoints, and
		// untagged texts add none.
		assertEquals(Arrays.asList("fr", "en", "nl"), gpx.getAvailableLanguages());
		PointOfInterest poi = gpx.getPoints().get(0);
		// getLat gives the same millionths-of-a-degree value as a floating number, hence the 1e-6
		// tolerance around 50500000.
		assertEquals(50500000, poi.getLat(), 1e-6);
		// A waypoint name without xml:lang is stored under the key "all".
		assertEquals("Signal", poi.getName().get("all"));
		assertEquals("Top", poi.getDesc().get("nl"));
		assertEquals("Summit", poi.getType());
		assertEquals("Image", poi.getMedias().get(0).getType());
		// The link's href is collected as a media URL exactly as written, here a local path.
		assertEquals(Arrays.asList("/sdcard/p.jpg"), gpx.getAllMediasUrls());
		// GPX 1.0 gives the author as text
		assertEquals("Bob", parse("<author>Bob</author>").getAuthor());
	}

	@Test(expected = SAXException.class)
	public void aPointWithoutCoordinatesMakesTheFileUnreadable() throws Exception {
		parse("<trk><trkseg><trkpt lat=\"50.5\"/></trkseg></trk>");
	}
}
