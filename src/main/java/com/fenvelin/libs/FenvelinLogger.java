/*
 * Stores a logging on/off flag under the "logger" key of the app preferences and holds a
 * ReportManager created at init. init must run first, because turnLogger uses the settings field,
 * which is null until then.
 */
package com.fenvelin.libs;

import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ReportManager;

public class FenvelinLogger
{
    private static SharedPreferences settings = null;
    
    private static ReportManager reportManager = null;
    
    public static void init()
    {
    	settings = getSharedPreferences();
    	reportManager = new ReportManager();
    }
    
    
    public static void log(String tag, String msg)
    {
    }
    
    public static void turnLogger(boolean mode)
    {
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("logger", mode);
    	editor.commit();
    }
    
    private static boolean isTurnedOn() { return settings.getBoolean("logger", false);}
    private static SharedPreferences getSharedPreferences() {return FenvelinApplication.getPreferences();};
}
