/*
 * Stand-in for the AppRate library (com.tjeannin.apprate), which no registry here serves.
 * Only the members the application calls. It counts launches and days since the first launch
 * in its own preferences and shows the given dialog once both minimums are reached; "rate"
 * opens the store page and "no" stop the prompts, "later" starts the counting again.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {
	private static final String PREFS = "apprate_prefs";
	private static final String LAUNCHES = "launches";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String DONT_SHOW = "dont_show";
	private static final String CRASHED = "crashed";

	private final Activity activity;
	private final SharedPreferences prefs;
	private AlertDialog.Builder dialogBuilder;
	private boolean showIfCrashed = true;
	private long minDays;
	private long minLaunches;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS, 0);
	}

	public AppRate setShowIfAppHasCrashed(boolean showIfCrashed) {
		this.showIfCrashed = showIfCrashed;
		if (!showIfCrashed) {
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			if (!(previous instanceof CrashRecorder)) {
				Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, previous));
			}
		}
		return this;
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		this.dialogBuilder = builder;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		this.minDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		this.minLaunches = launches;
		return this;
	}

	/** Counts this launch and shows the prompt when it is due. */
	public void init() {
		if (prefs.getBoolean(DONT_SHOW, false) || (!showIfCrashed && prefs.getBoolean(CRASHED, false))) {
			return;
		}
		long launches = prefs.getLong(LAUNCHES, 0) + 1;
		long first = prefs.getLong(FIRST_LAUNCH, 0);
		SharedPreferences.Editor ed = prefs.edit().putLong(LAUNCHES, launches);
		if (first == 0) {
			first = System.currentTimeMillis();
			ed.putLong(FIRST_LAUNCH, first);
		}
		ed.commit();
		if (launches >= minLaunches && System.currentTimeMillis() - first >= minDays * 24L * 3600 * 1000) {
			// With no custom dialog this stub shows a bare dialog with only OK and No buttons and
			// no title or message, whereas the AppRate library builds its own prompt with rate,
			// later and no-thanks buttons.
			final AlertDialog dialog = (dialogBuilder != null ? dialogBuilder : new AlertDialog.Builder(activity)
					.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.no, null)).create();
			dialog.show();
			for (final int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				if (dialog.getButton(which) != null) {
					dialog.getButton(which).setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(android.view.View v) {
							AppRate.this.onClick(dialog, which);
						}
					});
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor ed = prefs.edit();
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			} catch (ActivityNotFoundException e) {
				// no store on this device
			}
			ed.putBoolean(DONT_SHOW, true);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			ed.putBoolean(DONT_SHOW, true);
			break;
		default:
			ed.putLong(LAUNCHES, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis());
			break;
		}
		ed.commit();
		dialog.dismiss();
	}

	private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
		private final SharedPreferences prefs;
		private final Thread.UncaughtExceptionHandler previous;

		CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
			this.prefs = prefs;
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			prefs.edit().putBoolean(CRASHED, true).commit();
			if (previous != null) previous.uncaughtException(t, e);
		}
	}
}
