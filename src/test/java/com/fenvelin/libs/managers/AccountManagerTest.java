/*
 * Calls AccountManager.tryLogin against the server StandInServer starts once for the class. It
 * checks the code returned for an accepted login (0), an unknown user (-1) and a device not
 * registered for the user (-2).
 */
package com.fenvelin.libs.managers;

import static org.junit.Assert.assertEquals;

import com.sity.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CheckUser.ashx on the running stand-in (stubs/data/users.json). */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	@Test
	public void aKnownUserLogsIn() throws Exception {
		assertEquals(0, new AccountManager("alice", "alice-pass", "phone-42").tryLogin());
	}

	@Test
	public void anUnknownUserIsRefused() throws Exception {
		assertEquals(-1, new AccountManager("nobody", "secret", "phone-42").tryLogin());
	}

	@Test
	public void aDeviceNotRegisteredForTheUserIsRefused() throws Exception {
		assertEquals(-2, new AccountManager("bob", "bob-pass", "phone-42").tryLogin());
	}
}
