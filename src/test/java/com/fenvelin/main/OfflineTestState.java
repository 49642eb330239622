/*
 * Resets static manager state between the offline map tests and gives helpers to steer the screen
 * and wait on it. newProcess first waits for background tile loaders to go idle, then closes
 * databases and clears singletons through setStatic's reflection, so each test's new application
 * starts with empty managers. wifi sets the shadow connectivity service's Wi-Fi entry. idleUntil
 * and waitForDialog pump the main looper with short sleeps so that background threads' posts get
 * handled, each bounded in time.
 */
package com.fenvelin.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.fenvelin.globals.S;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.ConnectionErrorManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.HgtReader;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test support for the offline maps screens. Robolectric keeps static fields from one test to the
 * next while each test gets a new application and files: newProcess drops what the managers hold.
 */
public final class OfflineTestState {

	private OfflineTestState() {
	}

	public static void newProcess() throws Exception {
		// Must come first, since a loader still busy could store a tile while the databases below
		// are closed.
		waitForTileLoaders();
		FilesDBManager.closeDB();
		// The reflective write boxes 0 as an Integer, so the field must be an int or Integer or
		// set throws.
		setStatic(FilesDBManager.class, "addedmaptiles", 0);
		TrailMapsManager.closeDB();
		ZoomLevelsManager.cancelMaxDownloadZoomLevel();
		// Cleared so the next use finds no instance left from the previous test's application.
		setStatic(FenvelinConnectivityManager.class, "ref", null);
		setStatic(HgtReader.class, "instance", null);
		S.currenttrailbbox = null;
	}

	/**
	 * Waits, a minute at most, until the map stand-in's tile loaders that an earlier test's map
	 * left busy have no tile left to fetch, so that they store none in this test's cache.
	 */
	private static void waitForTileLoaders() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Needs three checks in a row, 100 ms apart, with no busy loader; any busy sighting resets
		// the count to 0, so a loader that picks up another tile restarts the wait.
		for (int idleChecks = 0; idleChecks < 3 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			boolean busy = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				busy |= t.getKey().getName().equals("tile-loader") && !Arrays.toString(t.getValue()).contains("LinkedBlockingQueue.take");
			idleChecks = busy ? 0 : idleChecks + 1;
		}
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		// setAccessible allows private fields to be written, and the field must be static because
		// null is passed as the target.
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Wi-Fi connected or not, as the map checked it before opening the download. */
	public static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		ConnectionErrorManager.allconnectionsallowed = false;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the screen's threads' messages until done holds, for a minute at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Returns without error once the minute passes even if done never held, so callers must
		// assert on the state afterwards.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to post their messages before the next idle.
			Thread.sleep(20);
		}
	}

	/** Runs the screen's threads' messages until a dialog holding the text shows. */
	public static AlertDialog waitForDialog(int message) throws Exception {
		String wanted = RuntimeEnvironment.getApplication().getString(message);
		// Allows five minutes, and throws instead of returning quietly when no dialog matches.
		long end = System.currentTimeMillis() + 300000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()) {
					TextView tv = d.findViewById(android.R.id.message);
					// Uses contains rather than equals, so a message that embeds the string among
					// other text still matches.
					if (tv != null && tv.getText().toString().contains(wanted))
						return (AlertDialog) d;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + wanted);
	}
}
