/*
 * Robolectric tests that call the application's onCreate directly and check two effects: a stored
 * preference switching debug logging on, and run state cleared only after a normal exit was
 * recorded.
 */
package com.fenvelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.util.GLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The application class named in the manifest, started by Robolectric as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class FenvelinApplicationTest {

	private static boolean preferencesLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Any log under this tag counts as the preferences having been logged.
			if (item.tag.equals("FenvelinPreferences")) return true;
		}
		return false;
	}

	@Test
	public void weight4031TurnsDebugLoggingOn() {
		FenvelinApplication app = (FenvelinApplication) RuntimeEnvironment.getApplication();
		// Starts with logging off and an empty log, so the first onCreate must log nothing.
		GLog.setDebuggable(false);
		ShadowLog.clear();
		app.onCreate();
		assertFalse(preferencesLogged());

		PreferencesManager.getInstance().putIntForPreference("weigth", 4031);
		app.onCreate();
		assertTrue(preferencesLogged());
		// Resets the shared debug flag so later tests start with it off.
		GLog.setDebuggable(false);
	}

	@Test
	public void runStateIsResetOnlyAfterANormalExit() {
		FenvelinApplication app = (FenvelinApplication) RuntimeEnvironment.getApplication();
		PreferencesManager prefs = PreferencesManager.getInstance();

		prefs.putBooleanForPreference("gpsFollowingEnabled", true);
		app.onCreate();
		assertTrue(prefs.getBooleanForPreference("gpsFollowingEnabled"));

		app.setAsNormalExit();
		app.onCreate();
		// After setAsNormalExit, the next onCreate clears gpsFollowingEnabled, and isAnormalExit
		// then reads true.
		assertFalse(prefs.getBooleanForPreference("gpsFollowingEnabled"));
		assertTrue(app.isAnormalExit());
	}
}
