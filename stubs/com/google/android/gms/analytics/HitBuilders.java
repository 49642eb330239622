// Stand-in for the Google Analytics hit builders (Google Play services): each builds a plain map of
// the hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> map = new HashMap<String, String>();

		public EventBuilder() {
			// The real builders key fields as &t, &ec, &ea and &ev; here the keys are plain words.
			map.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("action", action);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", "screenview");
			return map;
		}
	}
}
