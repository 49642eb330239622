package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.adapters.TracksListAdapter;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.TrailsManagerTest;
import com.fenvelin.libs.managers.PreferencesManager;
import com.sity.R;
import com.sity.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The nearby trails of one type, sorted and filtered. */
@RunWith(RobolectricTestRunner.class)
public class TrackListScreenTest {

	@Before
	public void downloadLists() throws Exception {
		// started from the test (not @BeforeClass) so that its TLS context is the one Robolectric provides
		StandInServer.start();
		// The map is centred before downloading, because which trails count as nearby depends on
		// that centre.
		TrailsManagerTest.centreTheMap();
		assertEquals(TrailsManager.DOWNLOAD_SUCCESS, TrailsManager.downloadLists());
	}

	/**
	 * Row codes are 500 plus the type row, the same code TrackTypeListScreen_right returns on a
	 * row click.
	 */
	private static TrackListScreen_right open() {
		// row 11: any type
		return Robolectric.buildActivity(TrackListScreen_right.class, new Intent().putExtra("row", 511)).setup().get();
	}

	private static String ids(TrackListScreen_right screen) {
		TracksListAdapter list = (TracksListAdapter) ((ListView) screen.findViewById(R.id.speclist_right_List)).getAdapter();
		// The adapter's id list is compared by its toString form, for example "[1001, 1002,
		// 1005]".
		return list.getTrackIDs().toString();
	}

	@Test
	public void eachSortButtonSortsBothWays() {
		TrackListScreen_right screen = open();
		// by default the nearest first: 1002 (3 km), 1005, 1001
		assertEquals("[1002, 1005, 1001]", ids(screen));
		// Each sort button toggles direction: the first click gives one order and the second click
		// reverses it, as each pair of asserts shows.
		screen.findViewById(R.id.speclist_right_orderdifficulty).performClick();
		assertEquals("[1005, 1002, 1001]", ids(screen));
		screen.findViewById(R.id.speclist_right_orderdifficulty).performClick();
		assertEquals("[1001, 1002, 1005]", ids(screen));
		screen.findViewById(R.id.speclist_right_ordertime).performClick();
		assertEquals("[1005, 1002, 1001]", ids(screen));
		screen.findViewById(R.id.speclist_right_ordertime).performClick();
		assertEquals("[1001, 1002, 1005]", ids(screen));
	}

	@Test
	public void afterADownloadTheListShowsTheTip() {
		TrackListScreen_right screen = Robolectric.buildActivity(TrackListScreen_right.class,
				new Intent().putExtra("row", 511).putExtra("trail_download_done", true)).setup().get();
		// The tip is shown as a dialog while the screen is created, only because of the
		// trail_download_done extra.
		TextView tip = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvTipMessage);
		assertEquals(screen.getString(R.string.tip_download_trail_no_places), tip.getText().toString());
	}

	@Test
	public void theNameFilterKeepsMatchingTrailsAndARowOpensItsTrail() {
		// The filter is stored before the screen opens, so the list is built already filtered,
		// leaving only the trail named "High Fens loop".
		PreferencesManager.getInstance().putStringForPreference("filter", "Fens");
		TrackListScreen_right screen = open();
		assertEquals("[1001]", ids(screen));

		ListView list = (ListView) screen.findViewById(R.id.speclist_right_List);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		// A row hands back 100000 plus the trail id, 101001 here. This is the same form in which
		// TrackScreenTest.open passes a trail.
		assertEquals(101001, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
