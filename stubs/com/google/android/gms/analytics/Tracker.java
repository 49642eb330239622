// Stand-in for the Google Analytics tracker (Google Play services): hits are recorded in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Records the hit, with the current screen name under "screen" when one is set.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put("screen", screenName);
		}
		hits.add(hit);
	}
}
