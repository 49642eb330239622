/*
 * Runs one RedirectTimeBomb check while StandInServer answers "mandatory". It collects the
 * listener's callbacks and checks that the status is reported once and stored in the preferences
 * for later offline runs. The availability is reset to "none" in a finally block, so other tests
 * that share the running server never see the mandatory answer.
 */
package com.fenvelin.libs.timebomb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvelin.libs.app.App;
import com.sity.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The availability check against the running stand-in, switched to mandatory by this test. */
@RunWith(RobolectricTestRunner.class)
public class RedirectTimeBombTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	@Test
	public void aMandatoryAnswerIsReportedAndKeptForOfflineRuns() throws Exception {
		// The callbacks fill a list and a one-element array, because the anonymous listener cannot
		// assign to local variables.
		final List<Integer> statuses = new ArrayList<Integer>();
		final boolean[] bypassed = { false };
		StandInServer.setAvailability("mandatory");
		try {
			new RedirectTimeBomb(RuntimeEnvironment.getApplication(), new RedirectTimeBombListener() {
				public void timeBombResponse(int status) {
					statuses.add(status);
				}

				public void timeBombBypassed() {
					bypassed[0] = true;
				}
			}).check();
			// The answer arrives asynchronously, so the test polls for the bypass callback up to
			// 200 times 50 ms, idling the main looper each round so that posted callbacks run.
			for (int i = 0; i < 200 && !bypassed[0]; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			StandInServer.setAvailability("none");
		}
		assertTrue(bypassed[0]);
		assertEquals(1, statuses.size());
		assertEquals(RedirectTimeBomb.REDIRECT_TIME_BOMB_MANDATORY, (int) statuses.get(0));
		// The stored status is read with a default of 0, so a missing key fails the comparison.
		assertEquals(RedirectTimeBomb.REDIRECT_TIME_BOMB_MANDATORY, App.getPreferences().getInt("RedirectTimeBomb_Status", 0));
	}
}
