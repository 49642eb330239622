/*
 * Builds an elevation tile in a temporary folder and runs DenivCalculator.calculateDeniv on paths
 * along longitude 6.5. It checks that climb, descent and total come from the model, and what is
 * returned for a path that leaves the tile.
 */
package com.fenvelin.libs.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.BufferedOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DenivCalculatorTest {

	/**
	 * A fresh folder for each test, so each test reads only the tile it writes.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** SRTM tile N45E006 whose ground rises 1000 m per degree northwards: 1000 m at 45N, 2000 m at 46N */
	private HgtReader slopeReader() throws Exception {
		File f = new File(dir.getRoot(), "N45E006.hgt");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			for (int row = 0; row < 1201; row++) { // north row first
				for (int col = 0; col < 1201; col++) {
					// Row 0 is the north edge at 2000 m and row 1200 the south edge at 1000 m. So
					// 45.1, a tenth of the way up, is 1100 m.
					out.writeShort(1000 + (1200 - row) * 1000 / 1200);
				}
			}
		}
		// HgtReader reads its tiles from this folder.
		return new HgtReader(dir.getRoot().getPath());
	}

	private static LocationPath path(double... lats) {
		LocationPath lp = new LocationPath();
		// Every location has altitude 0, so any height has to come from the tile.
		for (double lat : lats) lp.addLocation(new Location(lat, 6.5, 0f));
		return lp;
	}

	@Test
	public void climbAndDescentComeFromTheElevationModel() throws Exception {
		// up from 45.1 (1100 m) to 45.2 (1200 m), then down to 45.15 (1150 m); the GPS altitudes (0) are ignored
		DenivInfo info = DenivCalculator.calculateDeniv(path(45.1, 45.2, 45.15), slopeReader());
		// 45.1 to 45.2 climbs 100 m, 45.2 to 45.15 descends 50 m, and the total is 150 m.
		assertEquals(100, info.getPosden(), 0.5);
		assertEquals(50, info.getNegden(), 0.5);
		assertEquals(150, info.getTotalden(), 1);
		// 11 km then 5.5 km sampled every 90 m
		assertTrue(info.getNpointsused() > 150);
	}

	@Test
	public void pathOutsideTheDownloadedTilesHasNoElevationButCountsItsSamples() throws Exception {
		// The path crosses 46N into N46E006, which is not in the folder, so climb and total are
		// null but the samples are still counted.
		DenivInfo info = DenivCalculator.calculateDeniv(path(45.9, 46.1), slopeReader());
		assertNull(info.getPosden());
		assertNull(info.getTotalden());
		assertTrue(info.getNpointsused() > 0);
	}
}
