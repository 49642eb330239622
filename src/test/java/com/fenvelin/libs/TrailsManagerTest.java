/*
 * Checks TrailsManager's downloads of the trail list around the reference location and of the
 * logged-in account's trails, against the server StandInServer starts. setUp starts that server,
 * then centreTheMap stores a map centre and a login in the preferences. readList deserializes a
 * saved list file and is reused by the other test classes.
 */
package com.fenvelin.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.globals.S;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.libs.CartoUtils;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.sity.standin.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trail lists around the reference location and of the account, from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrailsManagerTest {

	/** Map centre near Robertville (50.45, 6.0), as the map screen stores it; alice logged in. */
	@Before
	public void setUp() throws Exception {
		// started from the test (not @BeforeClass) so that its TLS context is the one Robolectric provides
		StandInServer.start();
		centreTheMap();
	}

	/**
	 * Stores the map centre at zoom 14 as pixel coordinates x0 and y0 with zoom z0, picks the map
	 * centre as the reference location and sets the login, so later downloads search around 50.45,
	 * 6.0 for that account.
	 */
	public static void centreTheMap() {
		// Robolectric keeps static fields between tests: drop the preferences of an earlier test's application
		try {
			// Clearing the cached PreferencesManager instance through reflection makes getInstance
			// below build a new one for the current application.
			Field prefs = PreferencesManager.class.getDeclaredField("instance_for_app_context");
			prefs.setAccessible(true);
			prefs.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the setup at once rather than letting the test run on stale
			// preferences.
			throw new IllegalStateException(e);
		}
		int[] pixel = CartoUtils.LatLngToPixel(new double[] { 50.45, 6.0 }, 14);
		PreferencesManager pm = PreferencesManager.getInstance();
		pm.putIntForPreference("x0", pixel[0]);
		pm.putIntForPreference("y0", pixel[1]);
		pm.putFloatForPreference("z0", 14f);
		// This is a static field, so it holds for every later test in the same process until
		// something changes it.
		ReferenceLocation.referencelocationtype = ReferenceLocation.MAP_CENTER;
		pm.putStringForPreference("username", "alice");
		pm.putStringForPreference("password", "alice-pass");
	}

	/**
	 * Reads a Tracks object serialized into the app's storage folder; the stream is closed even
	 * when the read or the cast fails.
	 */
	public static Tracks readList(String name) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
				new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName(), name)));
		try {
			return (Tracks) ois.readObject();
		} finally {
			ois.close();
		}
	}

	@Test
	public void downloadListsSavesTheNearbyAndAccountLists() throws Exception {
		// Starting from no lists shows that the availability flags below are set by this download.
		TrailsManager.cleanLists();
		assertFalse(TrailsManager.isRadiusListAvailable());
		assertEquals(TrailsManager.DOWNLOAD_SUCCESS, TrailsManager.downloadLists());
		assertTrue(TrailsManager.isRadiusListAvailable() && TrailsManager.isUserListAvailable());

		Tracks nearby = readList("tracklist.o");
		// within 30 km: the public 1001 and 1002 and the paid 1005; not bob's private 1003 nor the Alps' 1004
		assertEquals(3, nearby.getSize());
		assertNull(nearby.getTrackById(1003));
		Track bike = nearby.getTrackById(1002);
		assertEquals(5, bike.getActivity());
		// 50426000 is latitude 50.426 in millionths of a degree.
		assertEquals(50426000, bike.getLat());
		assertEquals("alice", bike.getUsername());
		assertEquals(90, bike.getTime());
		assertTrue(bike.getDistance() > 0);

		Tracks account = readList("accountlist.o");
		assertEquals(3, account.getSize());
		assertNotNull(account.getTrackById(1004));
	}

	@Test
	public void aTooLargeRadiusIsReported() throws Exception {
		// A radius of 500 is over what downloadLists accepts, so it returns
		// ERROR_TOO_LARGE_RADIUS.
		PreferencesManager.getInstance().putIntForPreference("geotrailradius", 500);
		assertEquals(TrailsManager.ERROR_TOO_LARGE_RADIUS, TrailsManager.downloadLists());
	}
}
