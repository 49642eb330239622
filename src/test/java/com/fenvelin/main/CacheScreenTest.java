/*
 * Fills the tile cache, the elevation directory and the record of trail 1001's maps, then opens
 * CacheScreen and checks the counts it shows. It then clears the cache through the confirmation
 * dialog and checks that tiles, tile records, elevation files and the trail record are all gone.
 * Before each test, @Before gives a fresh offline process with 195 MB of reported free space.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.quatador.libs.util.ApplicationStorageUtils;
import com.sity.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The offline cache screen, as code 118 opens it. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

	@Before
	public void newProcess() throws Exception {
		OfflineTestState.newProcess();
		ApplicationStorageUtils.createDirectoriesIfNeeded();
		ShadowStatFs.registerStats(StorageOptions.getCurrentStoragePath(), 100000, 50000, 50000); // 195 MB free
		StorageManager.getFreeStorageSpace();
	}

	@Test
	public void showsTheStoredTilesAndClearsThemWithTheElevationFiles() throws Exception {
		// three tiles and an elevation file stored by a download of trail 1001's maps
		for (int x = 0; x < 3; x++)
			assertTrue(FenvelinMapType.tileSave(new byte[] { 1, 2, 3 }, 1204, 2100 + x, 1400, 12, false, true));
		File hgt = new File(DtmUtils.getDtmDirectory(), "N50E006.hgt");
		// An empty file is enough, because only the elevation file's presence is checked.
		new FileOutputStream(hgt).close();
		// Records trail 1001's maps as downloaded, so clearing must also remove that record.
		TrailMapsManager.addDownload(1001);

		CacheScreen screen = Robolectric.buildActivity(CacheScreen.class).setup().get();
		assertEquals("Free space: 195 MB", OfflineTestState.text(screen, R.id.cache_freespace));
		assertEquals("Downloaded map tiles : 3", OfflineTestState.text(screen, R.id.cache_maptilescount));

		screen.findViewById(R.id.cache_clear_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.confirm_clear_cache), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clearing finishes asynchronously, so the test idles until the count label ends in ":
		// 0".
		OfflineTestState.idleUntil(() -> OfflineTestState.text(screen, R.id.cache_maptilescount).endsWith(": 0"));

		assertEquals("Downloaded map tiles : 0", OfflineTestState.text(screen, R.id.cache_maptilescount));
		assertEquals(screen.getString(R.string.cache_cleared), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, FilesDBManager.getAllMaptilesCount());
		// File.list returns null for a missing directory, so this line also requires the 0/0/0
		// directory to remain, only emptied.
		assertEquals(0, new File(FilesDBManager.obtainCacheDirectory(), "0/0/0").list().length);
		assertFalse(hgt.exists());
		// Only the files are removed; the elevation directory itself stays.
		assertTrue(DtmUtils.getDtmDirectory().isDirectory());
		assertFalse(TrailMapsManager.isTrailMapsDownloaded(1001));
	}
}
