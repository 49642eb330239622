/*
 * Application subclass that stores process-wide state in static fields, all assigned in onCreate:
 * the app-data preferences, a second global preference file, the screen density and an activity
 * lifecycle handler. Static getters hand these out to code that has no Context, so they return
 * null or 0 until onCreate has run.
 */
package com.fenvelin.libs.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvelin.libs.util.GLog;

public class App extends Application {
	
	public static float dpi;
	
	protected static FenvelinAppData mAppData;
	
	protected static SharedPreferences mGlobalPrefs;
	
	/**
	 * Kept as a separate file from the one DefaultAppData opens, so global settings and app data
	 * do not share keys.
	 */
	private static final String GLOBALPREFS_FILE = "FenvelinGlobalPrefs";
	
	protected static AppLifecycleActivityHandler mActivityHandler;
	
	private static App instance = null;

    public App() {
        instance = this;
    }

    public static Context getApplication()
    {
    	if(instance==null)
    		instance = new App();
    	return instance;
    }
    
    /**
	 * Fournit la ressource globale 
	 * @return retourne la ressource globale
	 */
	public static Resources getGlobalResources()
	{
		return getApplication().getResources();
	}
	
	public static SharedPreferences getPreferences()
	{
		return mAppData.getPreferences();
	}
	
	public static SharedPreferences getFenvelinPreferences()
	{
		return mGlobalPrefs;
	}
	
	/**
	 * Subclasses can override this to return another FenvelinAppData, which getPreferences will
	 * then serve.
	 */
	public FenvelinAppData generateAppData()
	{
		return new DefaultAppData(getApplication());
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
        GLog.v("FenvelinApplication", "Fenvelin Application launched!");
        
        mAppData = generateAppData();
        mGlobalPrefs = getApplication().getSharedPreferences(GLOBALPREFS_FILE, MODE_PRIVATE);
        
       // Density is the dp-to-pixel scale. For example, 2.0 means 10 dp spans 20 px.
       dpi = getGlobalResources().getDisplayMetrics().density;
       
       mActivityHandler = new AppLifecycleActivityHandler();
       
        
        // From here on the handler receives lifecycle callbacks for every activity in the process.
        registerActivityLifecycleCallbacks(mActivityHandler);
        
    }
	
	public static AppLifecycleActivityHandler getLifecycle()
	{
		return mActivityHandler;
	}
	
	
	@Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

}
