/*
 * Keeps running sums of the sines and cosines of the last LENGTH angles, so each add costs
 * constant time. average() takes atan2 of the sums. For example, 350° and 10° average to 0.
 */
package com.fenvelin.libs.util;

import java.util.ArrayDeque;

/**
 * Smooths a series of angles in radians: the average of the latest ones is taken on the circle
 * (through sines and cosines), so angles on both sides of 0 don't average to pi.
 */
public class AngleLowPassFilter {

	/**
	 * Window size: only the 10 latest angles count.
	 */
	private static final int LENGTH = 10;

	private final ArrayDeque<Float> angles = new ArrayDeque<Float>();

	private float sumSin = 0f;
	private float sumCos = 0f;

	public void add(float radians) {
		sumSin += (float) Math.sin(radians);
		sumCos += (float) Math.cos(radians);
		angles.add(radians);
		if (angles.size() > LENGTH) {
			// The oldest angle leaves the window, and its terms are subtracted from the sums.
			float old = angles.poll();
			sumSin -= (float) Math.sin(old);
			sumCos -= (float) Math.cos(old);
		}
	}

	/**
	 * Average of the latest angles, in radians in -pi..pi.
	 */
	public float average() {
		// With no angles, atan2(0, 0) gives 0.
		return (float) Math.atan2(sumSin, sumCos);
	}

	/**
	 * The sums are reset together with the queue, so they keep matching its contents.
	 */
	public void clear() {
		angles.clear();
		sumSin = 0f;
		sumCos = 0f;
	}
}
