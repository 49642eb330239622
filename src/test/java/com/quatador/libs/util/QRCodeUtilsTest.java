/*
 * Checks that QRCodeUtils.getTrailID takes the number after the last dash of a trail page name,
 * and gives 0 when the name has none.
 */
package com.quatador.libs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeUtilsTest {

	@Test
	public void trailIdIsTheLastDashedNumber() {
		assertEquals(42, QRCodeUtils.getTrailID("https://www.trailsite.example/tours/rando-col-du-lac-42.html"));
		// After its last dash this name has "col" rather than a number, so the id is 0.
		assertEquals(0, QRCodeUtils.getTrailID("https://www.trailsite.example/tours/rando-col.html"));
	}
}
