/*
 * Checks BBOX and Bounds: parsing of "west,south,east,north" text, point and box containment, and
 * area. Both constructors take xmin, xmax, ymin, ymax, with x as longitude and y as latitude.
 */
package com.fenvelin.libs.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.parser.GeoPointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoundsTest {

	@Test
	public void parseReadsWestSouthEastNorthAndRejectsOtherText() {
		// Four numbers in west, south, east, north order. Three values, non-numbers or null give
		// null.
		BBOX b = BBOX.parseBBOX("5.5,45.25,6.75,46");
		assertEquals(5.5, b.xmin, 0);
		assertEquals(45.25, b.ymin, 0);
		assertEquals(6.75, b.xmax, 0);
		assertEquals(46, b.ymax, 0);
		Bounds t = Bounds.parseBBOX("5.5,45.25,6.75,46");
		assertEquals(6.75, t.xmax, 0);
		assertEquals(45.25, t.ymin, 0);
		assertNull(BBOX.parseBBOX("5.5,45.25,6.75"));
		assertNull(Bounds.parseBBOX("a,b,c,d"));
		assertNull(BBOX.parseBBOX(null));
	}

	@Test
	public void pointContainmentCountsBordersAndTellsLatitudeFromLongitude() {
		BBOX b = new BBOX(5, 7, 45, 46);
		assertTrue(b.contains(new GLatLng(45.5, 6.0)));
		// A point on the corner counts as inside.
		assertTrue(b.contains(new GLatLng(46.0, 7.0)));
		// The same numbers with latitude and longitude swapped fall outside, so GLatLng takes
		// latitude first.
		assertFalse(b.contains(new GLatLng(6.0, 45.5)));
		Bounds t = new Bounds(5, 7, 45, 46);
		assertTrue(t.contains(new GeoPointer(45.5, 6.0)));
		assertFalse(t.contains(new GeoPointer(46.01, 6.0)));
	}

	@Test
	public void boundsContainWhollyOrPartially() {
		Bounds outer = new Bounds(0, 10, 40, 50);
		Bounds inner = new Bounds(2, 3, 42, 43);
		Bounds straddling = new Bounds(9, 11, 45, 46);
		Bounds apart = new Bounds(20, 21, 45, 46);
		assertTrue(outer.contains(inner, false));
		assertFalse(outer.contains(straddling, false));
		// With true as the second argument, overlapping is enough; with false, the whole box must
		// lie inside.
		assertTrue(outer.contains(straddling, true));
		assertFalse(outer.contains(apart, true));
		assertFalse(inner.contains(outer, false));
	}

	@Test
	public void areaShrinksTowardsThePoles() {
		// one degree square at the equator: (6371 km * pi/180)^2 ~ 12364 km2
		assertEquals(12364, new BBOX(0, 1, 0, 1).getAreaKm2(), 5);
		// same box at 60 degrees north holds about half of that
		assertEquals(0.49, new BBOX(0, 1, 60, 61).getAreaKm2() / new BBOX(0, 1, 0, 1).getAreaKm2(), 0.01);
	}
}
