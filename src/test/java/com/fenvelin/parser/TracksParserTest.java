package com.fenvelin.parser;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** Reading a SearchTrails answer into Tracks. */
@RunWith(RobolectricTestRunner.class)
public class TracksParserTest {

	private static Tracks parse(String xml) throws Exception {
		TracksHandler handler = new TracksHandlerImpl();
		new TracksParser(handler, null).parse(new InputSource(new StringReader(xml)));
		return handler.getTracks();
	}

	@Test
	public void eachTrailBecomesATrack() throws Exception {
		Tracks tracks = parse("<?xml version=\"1.0\"?><trails>"
				+ "<trail id=\"1001\"><start lat=\"50.505\" lon=\"6.098381\"/><name>Boucle</name><title>Caillebotis</title>"
				+ "<difficulty>2</difficulty><rating>4</rating><distance>5234.6</distance><uphill>120</uphill><downhill>118</downhill>"
				+ "<activity>5</activity><owner>Alice Martin</owner><username>alice</username><created>2014-05-03</created><tps>150</tps></trail>"
				+ "<trail id=\"7\"><start lat=\"45.5\" lng=\"-1.25\"/><name>Sans chiffres</name><difficulty>n/a</difficulty></trail>"
				+ "</trails>");
		assertEquals(2, tracks.getSize());
		Track t = tracks.getTrackById(1001);
		assertEquals(50505000, t.getLat());
		assertEquals(6098381, t.getLon());
		assertEquals("Boucle", t.getName());
		assertEquals("Caillebotis", t.getTitle());
		assertEquals(2, t.getDifficulty());
		assertEquals(4, t.getRating());
		assertEquals(5235, t.getDistance());
		assertEquals(120, t.getUphill());
		assertEquals(118, t.getDownhill());
		assertEquals(5, t.getActivity());
		assertEquals("Alice Martin", t.getOwner());
		assertEquals("alice", t.getUsername());
		assertEquals(150, t.getTime());
		// missing or unreadable values keep the "unknown" defaults; "lng" stands for "lon"
		Track bare = tracks.getTrack(1);
		assertEquals(7, bare.getTrailID());
		assertEquals(-1250000, bare.getLon());
		assertEquals(-1, bare.getDifficulty());
		assertEquals(-1, bare.getRating());
		assertEquals(Track.NO_CLIMB, bare.getUphill());
		assertEquals("", bare.getUsername());
	}

	@Test
	public void elementsOutsideATrailAreIgnored() throws Exception {
		Tracks tracks = parse("<trails><name>list</name><trail id=\"3\"><name>Kept</name></trail><tps>99</tps></trails>");
		assertEquals(1, tracks.getSize());
		assertEquals("Kept", tracks.getTrack(0).getName());
		assertEquals(0, tracks.getTrack(0).getTime());
	}
}
