// Stand-in for Google Play services' DataMap: the typed entries of a data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

	private final Map<String, Object> mValues = new HashMap<String, Object>();

	public void putAsset(String key, Asset value) {
		mValues.put(key, value);
	}

	public void putInt(String key, int value) {
		mValues.put(key, value);
	}

	public void putLong(String key, long value) {
		mValues.put(key, value);
	}

	public Asset getAsset(String key) {
		// A value of another type throws here, where Play services' DataMap returns null.
		return (Asset) mValues.get(key);
	}

	public int getInt(String key) {
		Object v = mValues.get(key);
		return v instanceof Integer ? (Integer) v : 0;
	}

	public long getLong(String key) {
		Object v = mValues.get(key);
		return v instanceof Long ? (Long) v : 0L;
	}
}
