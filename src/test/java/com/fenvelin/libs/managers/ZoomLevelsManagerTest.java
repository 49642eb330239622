/*
 * Sets the maximum download zoom level in ZoomLevelsManager and reads it back. A level of 17 is
 * kept and also becomes the offline maximum, 21 is capped at 18, and 16, the default, clears the
 * setting.
 */
package com.fenvelin.libs.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download zoom level: 16 by the settings, raised up to the online maximum (18). */
@RunWith(RobolectricTestRunner.class)
public class ZoomLevelsManagerTest {

	@After
	public void backToTheSettings() {
		// The level is static state; cancelling it keeps one test's level out of the next.
		ZoomLevelsManager.cancelMaxDownloadZoomLevel();
	}

	@Test
	public void aLevelIsRaisedOnlyAboveTheDefaultAndUpToTheOnlineMaximum() {
		ZoomLevelsManager.setMaxDownloadZoomLevel(17);
		assertEquals(17, ZoomLevelsManager.getMaxDownloadZoomLevel());
		assertEquals(17, ZoomLevelsManager.getMaxOfflineZoomLevel());

		ZoomLevelsManager.setMaxDownloadZoomLevel(21);
		assertEquals(18, ZoomLevelsManager.getMaxDownloadZoomLevel());

		ZoomLevelsManager.setMaxDownloadZoomLevel(16);
		assertFalse(ZoomLevelsManager.isMaxDownloadZoomLevelSet());
		assertEquals(16, ZoomLevelsManager.getMaxDownloadZoomLevel());
		assertEquals(16, ZoomLevelsManager.getMaxOfflineZoomLevel());
	}
}
