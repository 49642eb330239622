package com.fenvelin.libs;

import static org.junit.Assert.assertEquals;

import com.fenvelin.FenvelinApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	@Test
	public void eventsReachTheApplicationTracker() {
		FenvelinApplication app = (FenvelinApplication) RuntimeEnvironment.getApplication();
		int before = app.getAnalyticsTracker().getSentHits().size();

		AnalyticsTracker.instance().addEvent("MAPS_DOWNLOAD", "DOWNLOAD_STARTED", 42);

		List<Map<String, String>> hits = app.getAnalyticsTracker().getSentHits();
		assertEquals(before + 1, hits.size());
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals("MAPS_DOWNLOAD", hit.get("category"));
		assertEquals("DOWNLOAD_STARTED", hit.get("action"));
		assertEquals("42", hit.get("value"));
	}
}
