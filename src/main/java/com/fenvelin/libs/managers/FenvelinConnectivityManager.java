/*
 * Answers whether a mobile or Wi-Fi network is currently connected, through one lazily created
 * wrapper around the system ConnectivityManager taken from the application context; every check
 * queries NetworkInfo again, so no result is cached.
 */
package com.fenvelin.libs.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvelin.FenvelinApplication;

public class FenvelinConnectivityManager
{
	private ConnectivityManager manager;
	private static FenvelinConnectivityManager ref = null;
	
	public static FenvelinConnectivityManager getInstance()
	{
		if (ref == null)
		{
			// The service is looked up only on first use; later calls reuse the stored manager.
			ConnectivityManager manager = (ConnectivityManager)FenvelinApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			ref = new FenvelinConnectivityManager(manager);
		}
		return ref;
		
	}
		
	private FenvelinConnectivityManager(ConnectivityManager manager) 
	{
        this.manager = manager;
    }
	
	private NetworkInfo getWifiInfo()
	{
		return this.manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}
	
	private NetworkInfo getMobileInfo()
	{
		return this.manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}
	
	public boolean isWifiEnabled()
	{
		boolean enabled = false;
		
		// A null service gives false instead of throwing.
		if(this.manager != null)
		{
			NetworkInfo info = this.getWifiInfo();
			
			if(info != null)
			{
				// Reports connected, not just radio on; a missing NetworkInfo for the type leaves
				// false.
				enabled = info.isConnected();
			}
		}
		
		return enabled;
	}
	
	public boolean isMobileEnabled()
	{
		boolean enabled = false;
		
		if(this.manager != null)
		{
			NetworkInfo info = this.getMobileInfo();
			
			if(info != null)
			{
				enabled = info.isConnected();
			}
		}
		
		return enabled;
	}
	
	public boolean isConnectionEnabled()
	{
		// True if either link is connected; Wi-Fi is queried only when mobile is not connected.
		return isMobileEnabled() || isWifiEnabled();
	}
}
