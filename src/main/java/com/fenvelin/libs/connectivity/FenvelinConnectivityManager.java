/*
 * Reports whether the device has a Wi-Fi or mobile data connection, by asking the system
 * ConnectivityManager obtained from the application context. One lazily created instance holds
 * that manager. Both checks treat a missing manager or missing network info as not connected.
 */
package com.fenvelin.libs.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvelin.libs.app.App;

public class FenvelinConnectivityManager {
	
	private static FenvelinConnectivityManager ref = null;
	
	private ConnectivityManager manager;
	
	/**
	 * The system service is fetched only on the first call, and every later call returns that same
	 * instance.
	 */
	public static FenvelinConnectivityManager getInstance() {
		if (ref == null) {//si l'instance n'a pas été créée
			ConnectivityManager manager = (ConnectivityManager) App.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			ref = new FenvelinConnectivityManager(manager);
		}
		return ref;
	}
	
	private FenvelinConnectivityManager(ConnectivityManager manager) {
		super();
		this.manager = manager;
	}
	
	private NetworkInfo getWifiInfo() {
		return this.manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}
	
	private NetworkInfo getMobileInfo() {
		return this.manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}
	
	/**
	 * True only when the Wi-Fi network is connected, not merely switched on. getNetworkInfo
	 * returns null on devices without that network type, which gives false.
	 */
	public boolean isWifiEnabled() {
		boolean result = false;

		if (this.manager != null) {
			NetworkInfo info = this.getWifiInfo();
			if (info != null) {
				result = info.isConnected();
			}
		}
		
		return result;
	}

	public boolean isMobileEnabled() {
		boolean result = false;

		if (this.manager != null) {
			NetworkInfo info = this.getMobileInfo();
			if (info != null) {
				result = info.isConnected();
			}
		}
		
		return result;
	}
	
	public boolean isConnectionEnabled() {
		return this.isMobileEnabled() || this.isWifiEnabled();
	}

}
