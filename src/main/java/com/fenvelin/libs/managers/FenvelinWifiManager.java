/*
 * Wraps a WifiManager in one lazily created instance to report whether Wi-Fi is switched on.
 */
package com.fenvelin.libs.managers;

import android.net.wifi.WifiManager;

public class FenvelinWifiManager
{
	private WifiManager manager;
	private static FenvelinWifiManager ref = null;
	
	/**
	 * The manager passed on the first call is kept, and later arguments are ignored.
	 */
	public static FenvelinWifiManager getInstance(WifiManager manager)
	{
		if (ref == null)
		{
			ref = new FenvelinWifiManager(manager);
		}
		return ref;
	}
	
	private FenvelinWifiManager(WifiManager manager) 
	{
        this.manager = manager;
    }
	
	public boolean isWifiEnabled()
	{
		// Only WIFI_STATE_ENABLED counts; enabling, disabling, unknown states and a null manager
		// give false.
		return this.manager != null && this.manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
}
