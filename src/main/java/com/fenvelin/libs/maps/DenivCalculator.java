/*
 * Turns a path into evenly spaced sample points, segment by segment. It reads each sample's
 * elevation from the HgtReader and sums the rises and drops between consecutive samples into a
 * DenivInfo. A single sample without data cancels the totals.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.util.GeoUtils;

import java.util.ArrayList;

/**
 * Computes the climb and descent of a path from the elevation model (SRTM tiles): the path is
 * sampled every SAMPLE_STEP meters, about one sample per elevation cell, and the rises and drops
 * between successive samples are summed.
 */
public class DenivCalculator {

	/**
	 * 90 m is close to the size of one elevation cell.
	 */
	public static final double SAMPLE_STEP = 90;

	/**
	 * @return the gains; posden and negden are null when a sample falls where the elevation model
	 *         has no data (tile not downloaded), and npointsused is 0 for paths under two points.
	 */
	public static DenivInfo calculateDeniv(LocationPath path, HgtReader hgtReader) {
		// Null or single-point paths have nothing to climb, so no samples are taken.
		if (path == null || path.getSize() < 2) {
			return new DenivInfo(null, null, 0);
		}
		ArrayList<double[]> samples = new ArrayList<double[]>();
		for (int i = 0; i < path.getSize() - 1; i++) {
			Location a = path.getLocationAtIndex(i);
			Location b = path.getLocationAtIndex(i + 1);
			double d = GeoUtils.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
			// A 200 m segment gives ceil(2.22) = 3 samples, at fractions 0, 1/3 and 2/3 from a. A
			// zero-length segment still gives one sample.
			int steps = Math.max(1, (int) Math.ceil(d / SAMPLE_STEP));
			for (int k = 0; k < steps; k++) {
				double f = (double) k / steps;
				samples.add(new double[] { a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
						a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f });
			}
		}
		// The inner loop never reaches fraction 1, so the last point is added once here and not
		// twice.
		Location last = path.getLocationAtIndex(path.getSize() - 1);
		samples.add(new double[] { last.getLatitude(), last.getLongitude() });

		double pos = 0, neg = 0, previous = Double.NaN;
		for (double[] s : samples) {
			// A null reader counts as missing data, so the result carries null gains.
			double elevation = hgtReader == null ? Double.NaN : hgtReader.getElevationFromHgt(s[0], s[1]);
			if (Double.isNaN(elevation)) {
				// Partial sums are dropped rather than returned, but the sample count is still
				// reported.
				return new DenivInfo(null, null, samples.size());
			}
			if (!Double.isNaN(previous)) {
				// Elevations 100, 110, 105 give pos = 10 and neg = 5. An equal elevation adds 0 to
				// neg.
				if (elevation > previous) pos += elevation - previous;
				else neg += previous - elevation;
			}
			previous = elevation;
		}
		return new DenivInfo(pos, neg, samples.size());
	}
}
