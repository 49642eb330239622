/*
 * Counts started activities and logs creations, resumes and destructions at verbose level. The
 * count rises in onActivityStarted and falls in onActivityStopped. It is only meaningful when the
 * handler is registered before any activity starts; otherwise a stop with no matching start drives
 * it below zero.
 */
package com.fenvelin.libs.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fenvelin.libs.util.GLog;

/**
 * Registered by App to follow the activities of the application through their lifecycle.
 */
public class AppLifecycleActivityHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * Changed only by the lifecycle callbacks, with no synchronization.
	 */
	private int startedActivities = 0;

	/**
	 * Number of activities between onStart and onStop; 0 when the application is in the
	 * background.
	 */
	public int getStartedActivities() {
		return startedActivities;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		GLog.v("AppLifecycle", "created " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		GLog.v("AppLifecycle", "resumed " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		GLog.v("AppLifecycle", "destroyed " + activity.getClass().getSimpleName());
	}
}
