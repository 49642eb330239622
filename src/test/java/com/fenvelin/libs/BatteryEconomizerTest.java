/*
 * Checks when BatteryEconomizer.isGPSSleepNeeded asks for the GPS to sleep. Each test starts from
 * a fresh process state with the GPS provider enabled and the location manager started, then calls
 * the check again and again: with no fixes, with fixes fed between calls, or with the recording
 * preference set.
 */
package com.fenvelin.libs;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.service.sub.ServiceTestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryEconomizerTest {

	@Before
	public void setUp() throws Exception {
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		FenvelinLocationManager.getInstance().startifneeded();
	}

	@Test
	public void sleepsAfterElevenChecksWithoutFix() {
		// Ten calls without a fix return false and the eleventh returns true; the false after it
		// shows the count is reset once a sleep has been asked for.
		for (int i = 0; i < 10; i++)
			assertFalse(BatteryEconomizer.isGPSSleepNeeded());
		assertTrue(BatteryEconomizer.isGPSSleepNeeded());
		// the count starts again
		assertFalse(BatteryEconomizer.isGPSSleepNeeded());
	}

	@Test
	public void keepsGpsWhenTenFixesCoverMoreThan300m() {
		for (int i = 0; i < 10; i++) {
			// Each step adds 0.0004 degree of latitude, about 44 m, so ten fixes span about 400 m,
			// over the 300 m the test name gives.
			fix(50.0 + i * 0.0004, 4.0, 100, 5); // 44 m apart: 400 m in all
			assertFalse(BatteryEconomizer.isGPSSleepNeeded());
		}
	}

	@Test
	public void neverSleepsWhileRecording() {
		FenvelinApplication.getPreferences().edit().putBoolean("recording", true).commit();
		// Eleven calls would reach a sleep without the flag, so every false here comes from the
		// recording flag.
		for (int i = 0; i < 11; i++)
			assertFalse(BatteryEconomizer.isGPSSleepNeeded());
	}
}
