/*
 * Parses a SearchTrails XML answer through TracksParser and TracksHandlerImpl, and checks that
 * only elements nested in a trail element fill a Track.
 */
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
	public void elementsOutsideATrailAreIgnored() throws Exception {
		// The name before the trail and the tps after it are siblings of the trail rather than its
		// children.
		Tracks tracks = parse("<trails><name>list</name><trail id=\"3\"><name>Kept</name></trail><tps>99</tps></trails>");
		assertEquals(1, tracks.getSize());
		assertEquals("Kept", tracks.getTrack(0).getName());
		// The 99 of the tps outside the trail never reaches the track, whose time stays 0.
		assertEquals(0, tracks.getTrack(0).getTime());
	}
}
