/*
 * Stand-in for the ShowcaseView library (see OnShowcaseEventListener): a fixed point.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public class PointTarget implements Target {
	private final Point point;

	public PointTarget(Point point) {
		this.point = point;
	}

	@Override
	public Point getPoint() {
		return point;
	}
}
