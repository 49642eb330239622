package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.TrailsManagerTest;
import com.sity.R;
import com.sity.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a sport type in the nearby trails tab. */
@RunWith(RobolectricTestRunner.class)
public class TrackTypeListScreenTest {

	@Test
	public void aTypeRowCountsItsTrailsAndOpensTheirList() throws Exception {
		// started from the test (not @BeforeClass) so that its TLS context is the one Robolectric provides
		StandInServer.start();
		TrailsManagerTest.centreTheMap();
		assertEquals(TrailsManager.DOWNLOAD_SUCCESS, TrailsManager.downloadLists());
		TrackTypeListScreen_right screen = Robolectric.buildActivity(TrackTypeListScreen_right.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.tracktypelist_right_List);
		// There are 12 rows, so the last one, any type, is at index 11.
		assertEquals(12, list.getAdapter().getCount());
		// row 0 is walking (type 1): trails 1001 and 1005; row 5 biking (type 5): trail 1002; the last row any type
		View walking = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) walking.findViewById(R.id.LineText)).getText().toString().endsWith("(2)"));
		View biking = list.getAdapter().getView(5, null, list);
		assertTrue(((TextView) biking.findViewById(R.id.LineText)).getText().toString().endsWith("(1)"));
		View any = list.getAdapter().getView(11, null, list);
		assertTrue(((TextView) any.findViewById(R.id.LineText)).getText().toString().endsWith("(3)"));

		// The row view built above is passed to the click together with position 5.
		list.performItemClick(biking, 5, 5);

		// Row 5 gives 500 + 5 = 505.
		assertEquals(505, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
