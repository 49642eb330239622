package com.fenvelin.main;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.HgtReader;

import java.lang.reflect.Field;

/**
 * Test support for the offline maps screens. Robolectric keeps static fields from one test to the
 * next while each test gets a new application and files: newProcess drops what the managers hold.
 */
public final class OfflineTestState {

	private OfflineTestState() {
	}

	public static void newProcess() throws Exception {
		FilesDBManager.closeDB();
		setStatic(FilesDBManager.class, "addedmaptiles", 0);
		TrailMapsManager.closeDB();
		ZoomLevelsManager.cancelMaxDownloadZoomLevel();
		setStatic(FenvelinConnectivityManager.class, "ref", null);
		setStatic(HgtReader.class, "instance", null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
