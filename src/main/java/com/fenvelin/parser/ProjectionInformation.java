/*
 * Carries the result of projecting a position onto the followed trail: the projected coordinates
 * go to GeoPointer, and the three distances and the on-trail flag are set once at construction, as
 * no setter changes them.
 */
package com.fenvelin.parser;

/**
 * The projection of a position on the followed trail: the projected point, the distance travelled
 * along the trail up to it, the distance between the position and that point, and whether the
 * position counts as on the trail.
 */
public class ProjectionInformation extends GeoPointer {

	private static final long serialVersionUID = 1L;

	private double traveledDistance;
	private double distanceToTrail;
	private double totalDistance;
	private boolean onTrack;

	public ProjectionInformation(double latitude, double longitude, double traveledDistance, double distanceToTrail, double totalDistance, boolean onTrack) {
		super(latitude, longitude);
		this.traveledDistance = traveledDistance;
		this.distanceToTrail = distanceToTrail;
		this.totalDistance = totalDistance;
		this.onTrack = onTrack;
	}

	/** Metres travelled along the trail up to the projected point. */
	public double getTraveledDistance() {
		return traveledDistance;
	}

	/** Metres left along the trail after the projected point. */
	public double getRemainingDistance() {
		// Derived rather than stored: a 5000 m trail with 1200 m travelled gives 3800 m.
		return totalDistance - traveledDistance;
	}

	public boolean isOnTrack() {
		return onTrack;
	}
}
