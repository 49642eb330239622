/*
 * Defines the typed preference read/write contract and picks the phone/tablet or wearable
 * implementation at runtime. Both factories load the concrete class by name and call its static
 * getInstance by reflection, returning null when that fails. Getters come in two forms: one
 * leaving the missing-key value to the implementation and one taking an explicit default.
 */
package com.fenvelin.libs.managers;

import com.fenvelin.libs.app.App;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractPreferencesManager {

    /**
     * The "device.isAndroidWear" flag, defaulting to false, chooses the implementation.
     */
    public static AbstractPreferencesManager getInstance(){
        boolean isAndroidWear = App.getPreferences().getBoolean("device.isAndroidWear", false);
        return isAndroidWear ? getInstanceForWearable() : getInstanceForPhoneAndTablet();
    }

    /**
     * The app argument is not used; this behaves exactly like the no-argument getInstance.
     */
    public static AbstractPreferencesManager getInstance(App app){
        boolean isAndroidWear = App.getPreferences().getBoolean("device.isAndroidWear", false);
        return isAndroidWear ? getInstanceForWearable() : getInstanceForPhoneAndTablet();
    }

    /**
     * Failures are swallowed silently and give null.
     */
    public static AbstractPreferencesManager getInstanceForPhoneAndTablet(){
        AbstractPreferencesManager manager = null;
        try{
            Class clazz = Class.forName("com.fenvelin.libs.managers.PreferencesManager");
            Method m = clazz.getDeclaredMethod("getInstance",(Class[])null);
            manager = (AbstractPreferencesManager)m.invoke(null,(Object[])null);
        }catch(Exception e){
        }
        return manager;
    }

    /**
     * Unlike the phone version, prints the stack trace on failure before returning null.
     */
    public static AbstractPreferencesManager getInstanceForWearable(){
        AbstractPreferencesManager manager = null;
        try{
            Class clazz = Class.forName("com.fenvelin.wearable.preferences.PreferencesManager");
            Method m = clazz.getDeclaredMethod("getInstance",(Class[])null);
            manager = (AbstractPreferencesManager)m.invoke(null,(Object[])null);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return manager;
    }


    /**
     * Single-argument getters leave the value for a missing key to the implementation; use the
     * overloads below to control it.
     */
    public abstract boolean getBooleanForPreference(String key);
    public abstract float getFloatForPreference(String key);
    public abstract int getIntForPreference(String key);
    public abstract long getLongForPreference(String key);
    public abstract String getStringForPreference(String key);
    public abstract ArrayList<Integer> getIntListForPreference(String key);
    public abstract ArrayList<String> getStringListForPreference(String key);
    public abstract boolean getBooleanForPreference(String key, boolean default_value);
    public abstract float getFloatForPreference(String key, float default_value);
    public abstract int getIntForPreference(String key, int default_value);
    public abstract long getLongForPreference(String key, long default_value);
    public abstract String getStringForPreference(String key, String default_value);
    public abstract Map<String,?> getPreferences();
    public abstract String getPreferencesList();
    public abstract void putBooleanForPreference(String key, boolean value);
    public abstract void putFloatForPreference(String key, float value);
    public abstract void putIntForPreference(String key, int value);
    public abstract void putLongForPreference(String key, long value);
    public abstract void putStringForPreference(String key, String value);
    public abstract void putIntListForPreference(String key, ArrayList<Integer> values);
    public abstract void putStringListForPreference(String key, ArrayList<String> values);
    /**
     * The meaning of force is up to the implementation.
     */
    public abstract void resetDefaultPreferences(boolean force);
    public abstract double getDoubleForPreference(String key);
    public abstract void putDoubleForPreference(String key,double value);
    public abstract double getDoubleForPreference(String key,double default_value);

}
