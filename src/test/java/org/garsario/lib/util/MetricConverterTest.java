/*
 * Checks that formatDist truncates rather than rounds: 999.9 m gives 999m, 1534 m gives 1.5km and
 * 12345 m gives 12km.
 */
package org.garsario.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricConverterTest {

	@Test
	public void distancesAreTruncatedToMetresTenthsOfKmOrKm() {
		assertEquals("999m", MetricConverter.formatDist(999.9f));
		assertEquals("1.5km", MetricConverter.formatDist(1534f));
		assertEquals("12km", MetricConverter.formatDist(12345f));
	}
}
