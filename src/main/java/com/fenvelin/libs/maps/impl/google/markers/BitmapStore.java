/*
 * Keeps one process-wide cache of marker bitmap descriptors keyed by string, created on the first
 * getStore call. LruCache counts entries by default, so at most 20 descriptors are held and the
 * least recently used is evicted first.
 */
package com.fenvelin.libs.maps.impl.google.markers;

import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class BitmapStore {

	private static BitmapStore __singletonIntance = null;
	
	private LruCache<String, BitmapDescriptor> mMemoryCache;
	
	public static BitmapStore getStore() {
		if(__singletonIntance == null) __singletonIntance = new BitmapStore();
		return __singletonIntance;
	}
	
	private BitmapStore() {
		mMemoryCache = new LruCache<String, BitmapDescriptor>(20);
	}
	
	public void addBitmapToMemoryCache(String key, BitmapDescriptor bitmap) {
		// An existing entry is kept rather than replaced, so a second add with the same key leaves
		// the first descriptor in place.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public BitmapDescriptor getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
