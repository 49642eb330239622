/*
 * Runs the maps subscription check against the server StandInServer starts. It checks that a
 * refused subscription comes back INVALID and also removes the key stored in the geoportailkey
 * preference.
 */
package com.fenvelin.libs.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.SubscriptionInfo;
import com.sity.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The maps subscription check against the running stand-in, which never grants one. */
@RunWith(RobolectricTestRunner.class)
public class MapsSubscriptionsManagerTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	@Test
	public void theSubscriptionIsRefusedAndAnInstalledKeyRemoved() throws Exception {
		// A key is installed before the check, so isLicenseInstalled turning false shows the check
		// removed it.
		FenvelinApplication.getPreferences().edit().putString("geoportailkey", "OLDKEY").commit();
		assertTrue(MapsSubscriptionsManager.isServerReady());
		SubscriptionInfo info = MapsSubscriptionsManager.checkSubscriptionValidity();
		assertEquals(SubscriptionInfo.INVALID, info.status);
		assertFalse(MapsSubscriptionsManager.isLicenseInstalled());
	}
}
