// Stand-in for Google Analytics (Google Play services), which no registry serves: it hands out
// trackers that keep the hits they are given in memory instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Stored but never read; the real dry run stops hits being sent, and nothing is sent here
	 * anyway.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/**
	 * The configuration resource is not read by this stand-in.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
