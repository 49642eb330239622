/*
 * Supplies default preference values read lazily from the preferences_default_values.properties
 * asset and cached in one static Properties shared by getStringForSetting and getSettings,
 * whichever runs first. The typed getters fetch the string through getStringForSetting and parse
 * it, falling back to -1 (or false) when the key is absent or the text does not parse.
 * getSettingsToResetAtStartup reads a second asset on every call and keeps nothing. A missing or
 * unreadable asset yields an empty Properties, so every lookup then gives null or the fallback.
 */
package com.fenvelin.libs.managers;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.fenvelin.FenvelinApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PreferencesDefaultValuesManager
{
	/**
	 * Null until the first lookup; once set it is never reloaded, so an empty Properties left by a
	 * failed load stays for the life of the process.
	 */
	private static Properties defaultvalues=null;
	
	public static String getStringForSetting(String settingname)
	{
		if(defaultvalues==null)
		{
			Resources resources=FenvelinApplication.getGlobalResources();
        	AssetManager assets=resources.getAssets();
        	try
        	{
	        	InputStream inputStream = assets.open("preferences_default_values.properties");
	        	defaultvalues=new Properties();
	        	defaultvalues.load(inputStream);
        	}
        	catch (IOException e)
			{
        		// If open fails, nothing was assigned yet; if load fails midway, this also
        		// discards the partly filled Properties.
        		defaultvalues=new Properties();
			}
		}
		// Null when the key is not in the asset.
		String value=(String) defaultvalues.get(settingname);
		return value;
	}
	
	public static int getIntForSetting(String settingname)
	{
		// -1 comes back both for a missing key and for text such as "abc", so a stored default of
		// -1 cannot be told apart from no default.
		int i=-1;
		String stringvalue=getStringForSetting(settingname);
		if(stringvalue!=null)
		{
			try {i=Integer.parseInt(stringvalue);}catch(NumberFormatException e){};
		}
		return i;
	}
	
	public static long getLongForSetting(String settingname)
	{
		long l=-1;
		String stringvalue=getStringForSetting(settingname);
		if(stringvalue!=null)
		{
			try {l=Long.parseLong(stringvalue);}catch(NumberFormatException e){};
		}
		return l;
	}
	
	
	public static boolean getBooleanForSetting(String settingname)
	{
		boolean z=false;
		String stringvalue=getStringForSetting(settingname);
		if(stringvalue!=null)
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
			// give false.
			try {z=Boolean.parseBoolean(stringvalue);}catch(NumberFormatException e){};
		}
		return z;
	}
	
	
	public static double getDoubleForSetting(String settingname)
	{
		double l=-1;
		String stringvalue=getStringForSetting(settingname);
		if(stringvalue!=null)
		{
			try {l=Double.parseDouble(stringvalue);}catch(NumberFormatException e){};
		}
		return l;
	}
	
	public static float getFloatForSetting(String settingname)
	{
		float l=-1;
		String stringvalue=getStringForSetting(settingname);
		if(stringvalue!=null)
		{
			try {l=Float.parseFloat(stringvalue);}catch(NumberFormatException e){};
		}
		return l;
	}
	
	
	public static Properties getSettings()
	{
		if(defaultvalues==null)
		{
			Resources resources=FenvelinApplication.getGlobalResources();
        	AssetManager assets=resources.getAssets();
        	try
        	{
	        	InputStream inputStream = assets.open("preferences_default_values.properties");
	        	defaultvalues=new Properties();
	        	defaultvalues.load(inputStream);
        	}
        	catch (IOException e)
			{
        		defaultvalues=new Properties();
			}
		}
		return defaultvalues;
	}

	
	/**
	 * Not cached: each call opens the startup asset again and returns a new Properties.
	 */
	public static Properties getSettingsToResetAtStartup()
	{
		Properties defaultvalues_startup=null;
		Resources resources=FenvelinApplication.getGlobalResources();
    	AssetManager assets=resources.getAssets();
    	try
    	{
        	InputStream inputStream = assets.open("preferences_default_values_startup.properties");
        	defaultvalues_startup=new Properties();
        	defaultvalues_startup.load(inputStream);
    	}
    	catch (IOException e)
		{
    		defaultvalues_startup=new Properties();
		}
		return defaultvalues_startup;
	}

	
}
