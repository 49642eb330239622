/*
 * Counts download failures and downloads, and after enough of either checks whether a usable
 * connection exists, returning 1102 when none does and 1101 otherwise.
 */
package com.fenvelin.libs.managers;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;

public class ConnectionErrorManager {
	
	private static int nfailures = 0;
	private static int ndownloads = 0;
	public static final int MAX_FAILURES_BEFORE_CONNECTION_CHECK = 20;
	public static final int MAX_DOWNLOADS_BEFORE_CONNECTION_CHECK = 50;
	/**
	 * When true any connection counts; when false only Wi-Fi does.
	 */
	public static boolean allconnectionsallowed = false;
	
	
	public static void addFailure()
	{
		nfailures++;
	}
	public static void addDownload()
	{
		ndownloads++;
	}
	public static int getConnectionStatus()
	{
		boolean validconnectionavailable = true;
		int status = 1101;
		
		// Checks only after more than 20 failures or 50 downloads, e.g. on the 21st failure, and
		// both counters restart from 0 whatever the result.
		if(nfailures > MAX_FAILURES_BEFORE_CONNECTION_CHECK || ndownloads > MAX_DOWNLOADS_BEFORE_CONNECTION_CHECK)
		{
			if(allconnectionsallowed)
			{
				validconnectionavailable = FenvelinConnectivityManager.getInstance().isConnectionEnabled();
			}
			else
			{
				validconnectionavailable = FenvelinConnectivityManager.getInstance().isWifiEnabled();
			}
			nfailures = 0;
			ndownloads = 0;
			if(!validconnectionavailable)
			{
				status = 1102;
			}
		}
		
		return status;
	}
}
