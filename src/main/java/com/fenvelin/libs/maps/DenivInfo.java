/*
 * An immutable result of DenivCalculator. Its gains are nullable Doubles, so "no data" is told
 * apart from zero. The total is derived on each call and is null when either gain is null.
 */
package com.fenvelin.libs.maps;

/**
 * Elevation gain of a path in meters: posden is the total climb, negden the total descent (as a
 * positive value) and totalden their sum. They are null when no elevation source covered the path;
 * npointsused is the number of elevation samples taken.
 */
public class DenivInfo {
	private final Double posden;
	private final Double negden;
	private final int npointsused;

	public DenivInfo(Double posden, Double negden, int npointsused) {
		this.posden = posden;
		this.negden = negden;
		this.npointsused = npointsused;
	}

	public Double getPosden() {
		return posden;
	}

	public Double getNegden() {
		return negden;
	}

	public Double getTotalden() {
		// Climb 120 and descent 80 give 200. The sum adds the two absolute gains; it is not a net
		// change.
		return posden == null || negden == null ? null : posden + negden;
	}

	public int getNpointsused() {
		return npointsused;
	}

	@Override
	public String toString() {
		// Null gains print as "null".
		return "D+=" + posden + " D-=" + negden + " total=" + getTotalden() + " points=" + npointsused;
	}
}
