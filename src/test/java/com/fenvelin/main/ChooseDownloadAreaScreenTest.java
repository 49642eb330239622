/*
 * Opens ChooseDownloadAreaScreen and reads its list adapter as text rows, to check which radii are
 * offered under a given tile cache limit. It also checks what choosing a row does: the 5 km row
 * stores the radius and finishes with result 121, and the open-trail row, with no trail open,
 * shows a warning and keeps the screen open. A fresh offline process is set up before each test.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.AreaDownloadZoneAdapter.AreaDownloadZone;
import com.sity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the area to download, as code 115 opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class ChooseDownloadAreaScreenTest {

	@Before
	public void newProcess() throws Exception {
		OfflineTestState.newProcess();
	}

	private static ChooseDownloadAreaScreen open() {
		return Robolectric.buildActivity(ChooseDownloadAreaScreen.class).setup().get();
	}

	/** The rows: section captions, then each area's name and size estimate. */
	private static List<String> rows(ChooseDownloadAreaScreen screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.lstDownload)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Area rows render as "text|spaceUsed" and section captions as "# " plus the item, so
			// one list comparison checks both order and contents.
			rows.add(item instanceof AreaDownloadZone ? ((AreaDownloadZone) item).text + "|" + ((AreaDownloadZone) item).spaceUsed : "# " + item);
		}
		return rows;
	}

	@Test
	public void aFiveKilometreRadiusIsChosenForTheDownload() {
		ChooseDownloadAreaScreen screen = open();
		// the tile cache allows 92000 tiles, 920 km² at 100 tiles a km²: radii up to 15 km
		assertEquals(Arrays.asList("# By distance", "Open trail|", "5 km|+- 20 MB", "10 km|+- 70MB", "15 km|+- 160MB"), rows(screen));
		ListView list = (ListView) screen.findViewById(R.id.lstDownload);
		// populateItems makes the ListView create its child views, so getChildAt returns the rows.
		shadowOf(list).populateItems();
		assertEquals("5 km", ((TextView) list.getChildAt(2).findViewById(R.id.txtMainText)).getText().toString());

		// Row 2 is "5 km"; clicking it finishes the screen with result 121, stores radius 5 and
		// turns download_existing off.
		shadowOf(list).performItemClick(2);

		assertTrue(screen.isFinishing());
		assertEquals(121, shadowOf(screen).getResultCode());
		assertEquals(5, FenvelinApplication.getPreferences().getInt("ad_size", 0));
		assertFalse(FenvelinApplication.getPreferences().getBoolean("download_existing", true));
	}

	@Test
	public void aSmallerTileCacheAllowsSmallerRadii() {
		// 40000 tiles: 400 km², a 20 km side, so 10 km at most
		FenvelinApplication.getPreferences().edit().putInt("cache_limit", 40000).commit();
		// 10 km gives a 20 km side and exactly 400 km², which is still allowed, while 15 km would
		// need 900 km².
		assertEquals(Arrays.asList("# By distance", "Open trail|", "5 km|+- 20 MB", "10 km|+- 70MB"), rows(open()));
	}

	@Test
	public void theOpenTrailNeedsATrailOpen() {
		ChooseDownloadAreaScreen screen = open();
		ListView list = (ListView) screen.findViewById(R.id.lstDownload);
		shadowOf(list).populateItems();
		// Row 1 is "Open trail", and no trail is open in the fresh process.
		shadowOf(list).performItemClick(1);

		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.open_trail_first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
