/*
 * Keeps one shared wrapper around a WifiManager and reports whether Wi-Fi is switched on.
 */
package com.fenvelin.libs.connectivity;

import android.net.wifi.WifiManager;

public class FenvelinWifiManager {
	
	private static FenvelinWifiManager ref = null;
	
	private WifiManager manager;
	
	/**
	 * The argument is used only on the first call; later calls return the first instance and
	 * ignore it.
	 */
	public static FenvelinWifiManager getInstance(WifiManager manager) {
		if (ref == null) {//si l'instance n'a pas été créée
			ref = new FenvelinWifiManager(manager);
		}
		return ref;
	}

	private FenvelinWifiManager(WifiManager manager) {
		super();
		this.manager = manager;
	}
	
	/**
	 * Enabling, disabling and unknown states all count as off.
	 */
	public boolean isWifiEnabled() {
		return (this.manager != null && this.manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
	}

}
