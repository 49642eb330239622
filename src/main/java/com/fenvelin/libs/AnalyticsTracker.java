/*
 * Forwards screen views and events to the application's analytics Tracker through a lazily created
 * singleton. The tracker is fetched from the application on every call. Each send is wrapped so
 * that a failure is logged as a warning instead of reaching the caller.
 */
package com.fenvelin.libs;

import android.app.Activity;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.util.GLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Hands screen views and events to the analytics tracker of FenvelinApplication.
 */
public class AnalyticsTracker {

	private static AnalyticsTracker instance = null;

	/**
	 * Synchronized so two threads racing on the first call get the same instance.
	 */
	public static synchronized AnalyticsTracker instance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	private Tracker getTracker() {
		return ((FenvelinApplication) FenvelinApplication.getApplication()).getAnalyticsTracker();
	}

	/**
	 * Sends a screen view named after the activity's class.
	 */
	public void setScreenName(Activity activity) {
		try {
			Tracker tracker = getTracker();
			// Uses the simple class name, so two activities with the same name in different
			// packages report as one screen.
			tracker.setScreenName(activity.getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			GLog.w("AnalyticsTracker", "screen view not sent", e);
		}
	}

	public void addEvent(String category, String action) {
		try {
			getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
		} catch (Exception e) {
			GLog.w("AnalyticsTracker", "event not sent", e);
		}
	}

	public void addEvent(String category, String action, long value) {
		try {
			// Same as the two-argument form, with a numeric value attached to the event.
			getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).build());
		} catch (Exception e) {
			GLog.w("AnalyticsTracker", "event not sent", e);
		}
	}
}
