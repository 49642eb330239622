/*
 * Keeps a stack of activities in three parallel lists with their controllers and request codes.
 * launch creates the first screen. settle then loops: it runs the main looper and calls step,
 * which either removes a finishing activity and passes its result to the one below, grants a
 * permission request, or creates an activity that another has started. The loop stops once nothing
 * has happened for 1.5 s, the timeout passes or the stack empties. texts and picture read what a
 * screen shows.
 */
package com.sity.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import com.fenvelin.libs.StorageOptions;

/**
 * Plays the activity manager's part under Robolectric: creates each activity that a screen
 * starts, hands results back to the one that asked, and shows what each screen displays.
 */
public class ScreenPlayer {
	/** The activities alive, the first being the launcher. */
	public final List<Activity> stack = new ArrayList<Activity>();
	/**
	 * Parallel to stack and requestCodes: one index always names the same activity, so all three
	 * lists are added to and removed from together.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/** Every activity class created, in order. */
	public final List<Class<?>> opened = new ArrayList<Class<?>>();
	/**
	 * -1 marks an activity that was not started for a result; such an activity's result is never
	 * passed back.
	 */
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final File pictures;
	/**
	 * Counts the pictures written; it serves as a two-digit prefix so that the files sort in the
	 * order taken.
	 */
	private int shots = 0;

	public ScreenPlayer(File pictures) {
		this.pictures = pictures;
		// the device's storage: 2 GB free
		ShadowStatFs.registerStats(StorageOptions.getCurrentStoragePath(), 1000000, 500000, 500000);
	}

	/** Starts the activity that the intent names, as the system would. */
	public Activity launch(Intent intent) throws Exception {
		return create(intent, -1);
	}

	/**
	 * The class named by the intent must load here, or ClassNotFoundException propagates. The
	 * activity enters the lists before setup runs, so anything it starts during creation is found
	 * by a later step.
	 */
	private Activity create(Intent intent, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		Activity activity = controller.get();
		opened.add(cls);
		controllers.add(controller);
		stack.add(activity);
		requestCodes.add(requestCode);
		controller.setup();
		// The watcher is optional and is told only after setup has run.
		if (watcher != null) watcher.shown(activity);
		return activity;
	}

	/** Destroys the screens still alive, as the end of the process would. */
	public void close() {
		// Works from the top down and destroys only activities not yet destroyed, so repeated
		// calls do no harm.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i);
			if (!activity.isDestroyed()) {
				activity.finish();
				controllers.get(i).pause().stop().destroy();
			}
		}
		stack.clear();
		requestCodes.clear();
		controllers.clear();
	}

	/** The screen on top. */
	public Activity top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Runs the main looper and the screens' own threads until nothing more happens for a while:
	 * starts what the screens start and returns the results of those that finish.
	 * @return the screen on top, or null once the launcher has finished
	 */
	public Activity settle(long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		// An empty stack means the launcher has finished, which ends the loop at once.
		while (System.currentTimeMillis() < end && !stack.isEmpty()) {
			ShadowLooper.idleMainLooper();
			shadowOf(Looper.getMainLooper()).idle();
			if (step()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 1500) {
				break;
			} else {
				Thread.sleep(20);
			}
		}
		return stack.isEmpty() ? null : top();
	}

	/** Runs what is due on the main looper. */
	public void settleLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One move of the activity manager. @return true if something happened */
	private boolean step() throws Exception {
		// Scans from the top and handles at most one thing per call, returning at once because the
		// lists may have changed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i);
			ShadowActivity shadow = shadowOf(activity);
			if (activity.isFinishing()) {
				stack.remove(i);
				ActivityController<? extends Activity> controller = controllers.remove(i);
				int requestCode = requestCodes.remove(i);
				// A result goes back only when an activity lies below and this one was started
				// with a request code; the launcher at index 0 has nobody to report to.
				if (i > 0 && requestCode >= 0) {
					Activity parent = stack.get(i - 1);
					// The finished activity's own intent is the start request the parent recorded,
					// which lets the shadow match the result to its request code.
					shadowOf(parent).receiveResult(shadowOfIntent(activity), shadow.getResultCode(), shadow.getResultIntent());
				}
				if (!activity.isDestroyed()) controller.pause().stop().destroy();
				return true;
			}
			// getLastRequestedPermission keeps returning the same request, so answered ensures
			// each request is granted once.
			ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
			if (asked != null && !answered.contains(asked)) {
				// The user accepts what the screen asks for.
				answered.add(asked);
				shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
				// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
				// every permission is reported granted.
				int[] results = new int[asked.requestedPermissions.length];
				activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
				return true;
			}
			ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
			if (forResult != null) {
				// Draining the plain queue as well keeps the next step from creating this start a
				// second time.
				shadow.getNextStartedActivity(); // the same start, recorded twice
				// For a start for result, only an own intent is recorded in lastStarted; a plain
				// start is recorded whether or not it is own.
				if (isOwn(forResult.intent)) {
					create(forResult.intent, forResult.requestCode);
					lastStarted = forResult.intent;
				}
				return true;
			}
			Intent started = shadow.getNextStartedActivity();
			if (started != null) {
				if (isOwn(started)) {
					create(started, -1);
				}
				lastStarted = started;
				return true;
			}
		}
		return false;
	}

	private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<ShadowActivity.PermissionsRequest>();

	/** Told of each screen once it shows. */
	public interface Watcher {
		void shown(Activity activity) throws Exception;
	}

	public Watcher watcher;

	/** The last intent a screen started, own or not. */
	public Intent lastStarted;

	private static Intent shadowOfIntent(Activity activity) {
		return activity.getIntent();
	}

	/**
	 * An intent counts as own when it names a component whose class loads here; implicit intents
	 * and classes from other apps give false.
	 */
	private static boolean isOwn(Intent intent) {
		if (intent.getComponent() == null) return false;
		try {
			Class.forName(intent.getComponent().getClassName());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The visible texts of a screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are left out and the rest are trimmed.
			if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}

	/** Writes a PNG of the screen under the pictures folder and returns it. */
	public File picture(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A screen not yet laid out has size 0, so it is measured and laid out at 480×800 instead
		// before drawing.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		pictures.mkdirs();
		// For example, the third picture of a TrailFilterWebScreen is written as
		// "03-TrailFilterWebScreen.png".
		File file = new File(pictures, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
