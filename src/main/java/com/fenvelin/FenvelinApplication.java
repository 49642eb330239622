/*
 * Application subclass that, at startup, starts crash reporting, loads the shared preferences,
 * converts one stored preference to a float, and checks whether the last run ended without
 * clearing an exit flag. It also logs the settings, attaches them to crash reports and, when the
 * configured storage path is usable, prepares the storage-dependent services. The constructor
 * stores the instance in a static field so other code can reach the context, resources and
 * preferences statically. getPreferences returns null until onCreate has assigned it. onCreate
 * sets the "anormalExit" flag at its end, and only setAsNormalExit removes it, so finding it at
 * the next start means setAsNormalExit was not called.
 */
package com.fenvelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ThreadPolicy;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.maps.libs.MapCacheOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.service.ServiceRunner;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quatador.libs.util.ApplicationStorageUtils;
import com.quatador.libs.util.FileUtils;

import java.io.File;
import java.util.Map;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA reads this configuration when ACRA.init runs in onCreate, and sends each report as JSON
 * with an HTTP PUT.
 */
@ReportsCrashes(formKey = "",
		formUri = "https://reports.example/acra-app/_design/acra-storage/_update/report",		
		formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
		formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
		reportType = HttpSender.Type.JSON,
		httpMethod = HttpSender.Method.PUT
		)

public class FenvelinApplication extends App {
	/**
	 * Assigned by the constructor, which the system runs when it creates the application; every
	 * static accessor below reads it.
	 */
	private static FenvelinApplication instance = null;

	/**
	 * Static and null until onCreate assigns it, so getPreferences must not be relied on before
	 * then.
	 */
	private static SharedPreferences mPrefs;
	private Tracker mTracker;

	/**
	 * Builds the tracker only on the first call and returns the same one afterwards; synchronized
	 * so two threads cannot each create one. setDryRun(false) lets hits actually be sent.
	 */
	synchronized public Tracker getAnalyticsTracker() {

		if(mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setDryRun(false);
			// The tracker configuration is looked up by the resource name global_tracker at run
			// time; getIdentifier returns 0 when no such xml resource exists.
			int resid =  this.getResources().getIdentifier("global_tracker", "xml", this.getPackageName());
			this.getString(resid);
			
			mTracker = analytics.newTracker(resid);
		}

		return mTracker;
	}
	   
	public FenvelinApplication() {		
		instance = this;
	}
	
    /**
     * The constructor already assigns instance, so a new object created here becomes the value
     * returned.
     */
    public static Context getApplication() { 
    	if(instance==null){
    		instance = new FenvelinApplication();
    	}
        return instance; 
    }

	public static Resources getGlobalResources() {
		return getApplication().getResources();
	}
	
	public static SharedPreferences getPreferences() {
		return mPrefs;
	}
	
	/**
	 * getIdentifier returns 0 when no drawable has that name, so callers must check for 0 before
	 * using the id.
	 */
	public static int getDrawableResourceIdentifier(String ressource_name)
	{
		return getApplication().getResources().getIdentifier(ressource_name, "drawable", getApplication().getPackageName());
	}
	
	@Override
	public void onCreate() {

		super.onCreate();

		// initialize bugtracker
		ACRA.init(this);
		
		// Must run before resolveCompatibilityPreferenceProblems, whose fallback edits through
		// getPreferences, and before the "anormalExit" check below.
		mPrefs = getApplication().getSharedPreferences("PrefFile", MODE_PRIVATE);

		// Resolve preference compatibility problems after an update
		this.resolveCompatibilityPreferenceProblems();
		
		// The flag is still present only if the previous run set it in onCreate and never reached
		// setAsNormalExit; in that case state is restored instead of defaults being reset.
		if(FenvelinApplication.getPreferences().contains("anormalExit")) {
			Log.w("Service", "gps Following was enabled!");
			restoreApplicationState();			
		} else {
			PreferencesManager.getInstance().resetDefaultPreferences(false);
		}

		// A special weight value enables debug logging
		if(PreferencesManager.getInstance().getIntForPreference("weigth", 70)==4031){
			GLog.setDebuggable(true);
		}
		{
			// Every entry except the "password" key is both logged and attached to ACRA as custom
			// data, so crash reports carry the user's settings.
			Map<String,?> prefs = PreferencesManager.getInstance().getPreferences();
			
			for(Map.Entry<String,?> entry : prefs.entrySet()){
				if(!entry.getKey().equals("password")) {
					GLog.i("FenvelinPreferences", entry.getKey() + ": " + entry.getValue().toString());
				}
			}
			
			for(Map.Entry<String,?> entry : prefs.entrySet()){
				if(!entry.getKey().equals("password")) {					
					ACRA.getErrorReporter().putCustomData(entry.getKey(), entry.getValue().toString());
				}
			}		
		}
		
		ThreadPolicy.resolveThreadPolicy();

		GLog.logAllPreferences();

   	 	// Called only for its side effect; the returned instance is discarded.
   	 	FenvelinLocationManager.getInstance();
		
		// An empty string, the default when the key is unset, skips all storage-dependent setup
		// below.
		String storagepath = FenvelinApplication.getPreferences().getString("storagepath", "");
		if (!storagepath.equals("")) {

			File currentstoragepathfile = new File(storagepath);
			// The path must exist, be readable and writable, pass FileUtils' real write test, and
			// StorageManager must report at least 5 units of free space.
			boolean storagepathok = (currentstoragepathfile.exists() && currentstoragepathfile.canWrite() && currentstoragepathfile.canRead() && FileUtils.isPathReallyWritable(currentstoragepathfile) && StorageManager.getFreeStorageSpace() >= 5);
			if(storagepathok) {
				ApplicationStorageUtils.createDirectoriesIfNeeded();
				ServiceRunner.getInstance();
				MapCacheOptions.Builder mico = new MapCacheOptions.Builder();
				mico.setDatabaseFormat(500);
				// The map cache goes in a cache subdirectory of the storage path, e.g. /mnt/data
				// becomes /mnt/data/cache.
				mico.setCacheStoragePath(storagepath+ File.separator+"cache");
				mico.setMaximumMapTiles(92000);
			}
		}

   	 	setAsAnormalExit();		
	}

	/**
	 * The "z0" preference may still be stored as an int by older versions; it is now stored as a float.
	 */
	private void resolveCompatibilityPreferenceProblems() {
		// Reading z0 as a float throws ClassCastException when the stored value is not a float,
		// and the catch branch handles that case.
		try {
			float z0= PreferencesManager.getInstance().getFloatForPreference("z0", 0f);
			PreferencesManager.getInstance().putFloatForPreference("z0", (int)z0);
		} catch(ClassCastException e) {
			// Reads the old int, removes the key and commits, then stores the same number as a
			// float, e.g. 3 becomes 3.0f.
			int z0 = PreferencesManager.getInstance().getIntForPreference("z0", 0);
			SharedPreferences.Editor ed = this.getPreferences().edit();
			ed.remove("z0");
			ed.commit();
			PreferencesManager.getInstance().putFloatForPreference("z0", z0);
		}
	}	

	@Override
	public void onLowMemory() {
        super.onLowMemory();   
    }
	
	/**
	 * commit writes synchronously, so the flag is on disk before onCreate returns.
	 */
	public void setAsAnormalExit() {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putBoolean("anormalExit", true);
		ed.commit();	
	}
	
	/**
	 * Removes the key rather than storing false, because onCreate and isAnormalExit test only
	 * whether the key exists; a stored false would still count as an abnormal exit.
	 */
	public void setAsNormalExit() {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.remove("anormalExit");
		ed.commit();	
	}
	
	public boolean isAnormalExit() {
		return getPreferences().contains("anormalExit");
	}
	
	/**
	 * Called from onCreate when the abnormal-exit flag was found; it only sets two global flags on
	 * S.
	 */
	public void restoreApplicationState() {
		S.isFirstLaunchGps = false;
		S.mustOnlyShowNotifRecord = true;
	}

	// Required by multi dex.
	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate, so installing here loads the secondary dex files
		// before any class in them is needed.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

}
