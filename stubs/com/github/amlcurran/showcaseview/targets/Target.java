/*
 * Stand-in for the ShowcaseView library (see OnShowcaseEventListener): what a showcase points at.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {
	/** The point to highlight, in window coordinates, or null if unknown. */
	Point getPoint();
}
