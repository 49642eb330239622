/*
 * Stores typed preferences in a private SharedPreferences file, reached through a lazily created
 * instance built on the application context. The single-argument getters fall back to the asset
 * defaults from PreferencesDefaultValuesManager when a key is unset, while the two-argument ones
 * use the caller's default. Doubles are written and read as floats, and lists are kept as string
 * sets, which drops order and duplicates. Each put commits synchronously, and
 * resetDefaultPreferences removes the keys named in a defaults asset so later reads fall back to
 * those defaults.
 */
package com.fenvelin.libs.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Allows to store preferences to disk for later use.
 *
 */
public class PreferencesManager extends AbstractPreferencesManager
{
	private static PreferencesManager instance_for_app_context = null;
	private static PreferencesManager instance_for_service = null;
	
	private SharedPreferences prefs = null;

	public PreferencesManager(Context c)
	{
		// Every instance opens the same "PrefFile" store, so instances share their data.
		prefs = c.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
	}
	
	public static PreferencesManager getInstance()
	{
		// Created on the first call and reused afterwards.
		if(instance_for_app_context == null)
		{
			instance_for_app_context = new PreferencesManager(FenvelinApplication.getApplication());
		}
		return instance_for_app_context;
	}
	
	
	
	@Override
	public String getStringForPreference(String preferencename,String defaultvalue)
	{
		return prefs.getString(preferencename, defaultvalue);
	}
	
	@Override
	public int getIntForPreference(String preferencename,int defaultvalue)
	{
		return prefs.getInt(preferencename, defaultvalue);
	}

	
	@Override
	public boolean getBooleanForPreference(String preferencename,boolean defaultvalue)
	{
		return prefs.getBoolean(preferencename, defaultvalue);
	}
	
	@Override
	public float getFloatForPreference(String preferencename,float defaultvalue)
	{
		return prefs.getFloat(preferencename, defaultvalue);
	}
	
	@Override
	public double getDoubleForPreference(String preferencename,double defaultvalue)
	{
		// The value goes through float, so 0.1 comes back as 0.10000000149011612.
		return prefs.getFloat(preferencename, (float)defaultvalue);
	}
		
	@Override
	public long getLongForPreference(String preferencename,long defaultvalue)
	{
		return prefs.getLong(preferencename, defaultvalue);
	}
		
	@Override
	public String getStringForPreference(String preferencename)
	{
		return prefs.getString(preferencename, PreferencesDefaultValuesManager.getStringForSetting(preferencename));
	}
		
	@Override
	public int getIntForPreference(String preferencename)
	{
		// When the key is missing here and also in the asset, the result is the -1 fallback from
		// the defaults manager.
		return prefs.getInt(preferencename, PreferencesDefaultValuesManager.getIntForSetting(preferencename));
	}
	
	@Override
	public boolean getBooleanForPreference(String preferencename)
	{
		return prefs.getBoolean(preferencename, PreferencesDefaultValuesManager.getBooleanForSetting(preferencename));
	}
	
	@Override
	public float getFloatForPreference(String preferencename)
	{
		return prefs.getFloat(preferencename, PreferencesDefaultValuesManager.getFloatForSetting(preferencename));
	}	
	
	@Override
	public double getDoubleForPreference(String preferencename)
	{
		return prefs.getFloat(preferencename, (float)PreferencesDefaultValuesManager.getDoubleForSetting(preferencename));
	}	
	
	@Override
	public long getLongForPreference(String preferencename)
	{
		return prefs.getLong(preferencename, PreferencesDefaultValuesManager.getLongForSetting(preferencename));
	}
	
	@Override
	public ArrayList<String> getStringListForPreference(String preferencename)
	{
		ArrayList<String> result = null;
		// An unset key gives null rather than an empty list; the order of elements follows the
		// set, not the order they were saved in.
		Set<String> set = prefs.getStringSet(preferencename, null);
		if(set != null)
		{
			result = new ArrayList<String>(set);
		}
		return result;
	}
	
	@Override
	public ArrayList<Integer> getIntListForPreference(String preferencename)
	{
		ArrayList<Integer> result = null;
		
		Set<String> set = prefs.getStringSet(preferencename, null);
		if(set != null)
		{
			try
			{
				// One entry that fails to parse throws, and the catch below replaces the whole
				// list with null.
				result = new ArrayList<Integer>();
				for(String value: set)
				{
					int value_int = Integer.parseInt(value);
					result.add(value_int);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = null;
			}	
		}
		
		return result;
	}

	private SharedPreferences.Editor getPreferencesEditor()
	{
		return prefs.edit();
	}
	
	@Override
	public void putStringForPreference(String preferencename,String newvalue)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(preferencename, newvalue);
		// commit writes on the calling thread before returning.
		editor.commit();
	}

	@Override
	public void putIntForPreference(String preferencename, int newvalue)
	{	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(preferencename, newvalue);
		editor.commit();
	}

	@Override
	public void putBooleanForPreference(String preferencename,boolean newvalue)
	{		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(preferencename, newvalue);
		editor.commit();
	}

	@Override
	public void putFloatForPreference(String preferencename, float newvalue)
	{		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(preferencename, newvalue);
		editor.commit();
	}
	
	@Override
	public void putDoubleForPreference(String preferencename, double newvalue)
	{		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(preferencename, (float)newvalue);
		editor.commit();
	}

	@Override
	public void putLongForPreference(String preferencename, long newvalue)
	{
		SharedPreferences.Editor editor = this.getPreferencesEditor();
		editor.putLong(preferencename, newvalue);
		editor.commit();
	}
	
	@Override
	public void putIntListForPreference(String preferencename, ArrayList<Integer> newvalue)
	{
		SharedPreferences.Editor editor = this.getPreferencesEditor();
		// A null list removes the key, so a later getIntListForPreference returns null.
		if(newvalue == null)
			editor.remove(preferencename);
		else
		{
			HashSet<String> set = new HashSet<String>();
			for(Integer value: newvalue)
			{
				// Values are stored as text in a set, so [3, 3, 5] is saved as {"3", "5"}.
				set.add(""+value);
			}
			editor.putStringSet(preferencename, set);
		}
		
		editor.commit();
	}
	
	@Override
	public void putStringListForPreference(String preferencename, ArrayList<String> newvalue)
	{
		SharedPreferences.Editor editor = this.getPreferencesEditor();
		if(newvalue == null)
			editor.remove(preferencename);
		else
		{
			Set<String> set = new HashSet<String>(newvalue);
			editor.putStringSet(preferencename, set);
		}
		
		editor.commit();
	}

	@Override
	public void resetDefaultPreferences(boolean resetall)
	{
		// resetall picks the full defaults asset; otherwise only the keys in the startup asset are
		// reset.
		Properties pref;
		if(resetall)
			pref=PreferencesDefaultValuesManager.getSettings();
		else
			pref=PreferencesDefaultValuesManager.getSettingsToResetAtStartup();
		
		
		Enumeration<Object> en=pref.keys();
		SharedPreferences.Editor editor = this.getPreferencesEditor();
		while(en.hasMoreElements())
		{
			Object key=en.nextElement();
			// Keys are only removed and no value is written, so the single-argument getters then
			// return the asset defaults; keys not listed in the asset are left as they are.
			editor.remove((String) key);
		}
		editor.commit();
	}	
	
	
	
	@Override
	public String getPreferencesList()
	{
		String preferences="";
		// Reads the store returned by FenvelinApplication.getPreferences() rather than prefs.
		SharedPreferences settings = FenvelinApplication.getPreferences();
		String preferencestring="";
		Map<String, ?> keys = settings.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet())
		{
			// The "password" entry is left out; each other entry adds text such as "a : 1 | " for
			// key a with value 1.
			if(!entry.getKey().equals("password"))
			{
				preferencestring=(String) entry.getKey()+" : "+entry.getValue().toString()+" | ";
				preferences+=preferencestring;
			}		
		}
		return preferences;
	}
	
	@Override
	public Map<String, ?> getPreferences()
	{
		// Uses the application's store, not prefs, and returns all of its entries.
		SharedPreferences settings = FenvelinApplication.getPreferences();
		return settings.getAll();
	}
	
}
