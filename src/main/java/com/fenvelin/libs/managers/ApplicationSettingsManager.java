/*
 * Gives read-only access to the properties asset bundled with the app, loaded on first use and
 * kept for the life of the process. Typed getters parse the stored text and fall back to a default
 * when the key is missing or unparsable.
 */
package com.fenvelin.libs.managers;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.fenvelin.FenvelinApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApplicationSettingsManager {
	
	private static Properties appsettings = null;
	
	public static String getStringForSetting(String settingname){
		// If the asset cannot be opened, an empty Properties is kept, so every later lookup
		// returns null and loading is not retried.
		if(appsettings == null){
			//We lazily load the file
			Resources resources = FenvelinApplication.getGlobalResources();
			AssetManager assets = resources.getAssets();
			try{
				InputStream inputStream = assets.open("application_settings.properties");
				appsettings = new Properties();
				appsettings.load(inputStream);
			}catch(IOException ioex){
				appsettings = new Properties();
			}
		}
		// Null when the key is absent.
		String value = (String) appsettings.get(settingname);
		return value;
	}

	/**
	 * Returns -1 when the key is missing or its text does not parse, e.g. "12a".
	 */
	public static int getIntForSetting(String settingname){
		int i = -1;
		String stringvalue = getStringForSetting(settingname);
		if(stringvalue != null){
			try{
				i = Integer.parseInt(stringvalue);
			}catch(NumberFormatException nfex){}
		}
		return i;
	}
	
	public static int getIntForSetting(String settingname, int default_value){
		int i = default_value;
		String stringvalue = getStringForSetting(settingname);
		if(stringvalue != null){
			try{
				i = Integer.parseInt(stringvalue);
			}catch(NumberFormatException nfex){}
		}
		return i;
	}

	public static boolean getBooleanForSetting(String settingname){
		return getBooleanForSetting(settingname, false);
	}
	
	/**
	 * parseBoolean never throws and gives false for any text other than "true" (any case), so the
	 * default applies only when the key is missing; "yes" gives false even with a default of true.
	 */
	public static boolean getBooleanForSetting(String settingname, boolean default_value){
		boolean i = default_value;
		String stringvalue = getStringForSetting(settingname);
		if(stringvalue != null){
			try{
				i = Boolean.parseBoolean(stringvalue);
			}catch(NumberFormatException nfex){}
		}
		return i;
	}

	/**
	 * Returns -1 when the key is missing or its text does not parse.
	 */
	public static double getDoubleForSetting(String settingname){
		double i = -1;
		String stringvalue = getStringForSetting(settingname);
		if(stringvalue != null){
			try{
				i = Double.parseDouble(stringvalue);
			}catch(NumberFormatException nfex){}
		}
		return i;
	}


	/**
	 * False when the setting is absent.
	 */
	public static boolean isSityTour(){
		return getBooleanForSetting("is_sitytour");
	}

	public static boolean isSityTourSpecific(){
		return getBooleanForSetting("is_sitytour_specific");
	}



}
