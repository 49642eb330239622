/*
 * Fills the tile cache database past a limit of 150 and checks which tiles FilesDBManager drops:
 * the oldest removable ones, never those added to be kept. Each test starts from a fresh offline
 * process state with the storage folders created.
 */
package com.fenvelin.libs.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.main.OfflineTestState;
import com.quatador.libs.util.ApplicationStorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tile cache database under the cache limit (setting has_cache_limit). */
@RunWith(RobolectricTestRunner.class)
public class FilesDBManagerTest {

	@Before
	public void newProcess() throws Exception {
		OfflineTestState.newProcess();
		ApplicationStorageUtils.createDirectoriesIfNeeded();
	}

	@Test
	public void theOldestTilesGoBeyondTheLimitButNotThoseKeptAlways() {
		FenvelinApplication.getPreferences().edit().putInt("cache_limit", 150).commit();
		for (int i = 0; i < 5; i++)
			FilesDBManager.addMaptile("kept" + i, false, true);
		// the cache is trimmed every 100 tiles added that may go
		for (int i = 0; i < 200; i++)
			FilesDBManager.addMaptile("t" + i, false, false);

		// 205 tiles were added, and trimming leaves 150: the 5 kept ones and the 145 newest
		// removable ones, t55 to t199, so t0 to t54 are gone.
		assertEquals(150, FilesDBManager.getDownloadedMaptilesCount());
		assertEquals(0, FilesDBManager.getRemainingMaptiles());
		for (int i = 0; i < 5; i++)
			assertNotNull(FilesDBManager.getDirectoryForFile("kept" + i));
		assertNull(FilesDBManager.getDirectoryForFile("t54"));
		assertNotNull(FilesDBManager.getDirectoryForFile("t55"));
	}
}
