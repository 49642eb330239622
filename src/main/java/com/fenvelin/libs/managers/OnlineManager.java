package com.fenvelin.libs.managers;

import com.fenvelin.libs.maps.compatibility.OnlineListener;

import java.util.ArrayList;

/**
 * Class that provides methods to check if the app is online. Listen to online event with addOnlineListener
 *
 */
public class OnlineManager
{
	private static boolean online=false;
	private static ArrayList<OnlineListener> listeners = new ArrayList<OnlineListener>();
	
	public static void addOnlineListener(OnlineListener listener)
	{
		listeners.add(listener);
	}
	
	public static void removeOnlineListener(OnlineListener listener)
	{
		listeners.remove(listener);
	}
	
	
	private static void onOnline()
	{
		// Iterates by index over a shared list, so a listener added during notification is also
		// called in this pass.
		for(int i=0;i<listeners.size();i++)
		{
			listeners.get(i).onOnlineSwitch();
		}
	}
	
	/**
	 * Set if online or not. to use from actions and callbacks
	 * @param b
	 */
	public static synchronized void setOnline(boolean b)
	{
		OnlineManager.online=b;
		// Listeners are notified on every call with true, even if already online; switching to
		// offline notifies nobody.
		if(online==true)
		{
			onOnline();
		}
	}
	
	/**
	 * @return true if your app has been marked as online. Might not be accurate though
	 */
	public static boolean isOnline()
	{
		return online;
	}	
}
