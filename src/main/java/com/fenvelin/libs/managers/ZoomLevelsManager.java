package com.fenvelin.libs.managers;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.fenvelin.libs.util.GLog;

/**
 * Zoom Level Manager : manage zoom level 
 *
 */
public class ZoomLevelsManager
{

	static private int set_max_download_zoom_level=-1;
	/**
	 * Runs on class load: unless it is Sity Tour, an enabled "download_max_zoom" preference raises
	 * the download limit to the online maximum.
	 */
	static
	{
		if( !ApplicationSettingsManager.isSityTour() )
		{
			boolean allowdownloadmax = PreferencesManager.getInstance().getBooleanForPreference("download_max_zoom", false);
			if (allowdownloadmax)
				ZoomLevelsManager.setMaxDownloadZoomLevel(ZoomLevelsManager.getMaxOnlineZoomLevel());
		}
	}

	/**
	 * get max online zoom level
	 * @return online zoom level
	 */
	static public int getMaxOnlineZoomLevel()
	{
		return ApplicationSettingsManager.getIntForSetting("max_online_zoom_level");
	}

	/**
	 * getMaxOfflineZoomLevel
	 */
	static public int getMaxOfflineZoomLevel()
	{
		
		int val=-1;
		// -1 means no override, so the settings value is used.
		if (set_max_download_zoom_level==-1)
		{
			GLog.i("zoomlevel","max zoom level default");
			val=ApplicationSettingsManager.getIntForSetting("max_offline_zoom_level");
		}
		else
		{
			GLog.i("zoomlevel","max zoom level="+set_max_download_zoom_level);
			val=set_max_download_zoom_level;
		}
		return val;
	}

	/**
	 * Get max download level
	 * @return max download level
	 */
	static public int getMaxDownloadZoomLevel()
	{
		// For these two app identifiers, only map type 1204 uses the configurable limit; any other
		// map type is fixed at 15.
		if (ApplicationSettingsManager.getStringForSetting("app_identifier").equals("AndroidCA") || ApplicationSettingsManager.getStringForSetting("app_identifier").equals("AndroidUS"))
		{
			FenvelinApplication.getPreferences();
			if (FenvelinMapType.getCurrentMapTypeID()==1204)
			{
				int val;
				if (set_max_download_zoom_level==-1)
				{
					val=ApplicationSettingsManager.getIntForSetting("max_download_zoom_level");
				}
				else
					val=set_max_download_zoom_level;
				return val;
			}
			else
				return 15;
		}
		else
		{
			int val;
			if (set_max_download_zoom_level==-1)
				val=ApplicationSettingsManager.getIntForSetting("max_download_zoom_level");
			else
				val=set_max_download_zoom_level;
			return val;
		}

	}

	/**
	 * set max download zoom level
	 * @param zoomlevel the zoom level to limit
	 */
	static public void setMaxDownloadZoomLevel(int zoomlevel)
	{
		GLog.i("zoomlevel", "setmaxzoomlevel to "+zoomlevel);
		// Outside Sity Tour, a value at or below the default download level clears the override
		// instead of lowering it.
		if (zoomlevel<=ApplicationSettingsManager.getIntForSetting("max_download_zoom_level") && !ApplicationSettingsManager.isSityTour())
		{
			GLog.i("zoomlevel", "zoom level too low");
			cancelMaxDownloadZoomLevel();
		}
		else
		{
			int maxonline=getMaxOnlineZoomLevel();
			// Clamped to the online maximum, then capped at 18 below; e.g. 20 with online max 19
			// gives 18.
			if (zoomlevel<=maxonline)
			{
				GLog.i("zoomlevel", "zoom level valid");
				set_max_download_zoom_level=zoomlevel;
			}
			else
			{
				GLog.i("zoomlevel", "zoom level too high - set to "+maxonline);
				set_max_download_zoom_level=maxonline;
			}

			//no more than 18
			if (set_max_download_zoom_level > 18)
				set_max_download_zoom_level=18;

		}
	}

	/**
	 * Resets the max download zoom level to the default from the settings
	 */
	static public void cancelMaxDownloadZoomLevel()
	{
		set_max_download_zoom_level=-1;
		GLog.i("zoomlevel","zoom level cancelled");

	}

	/**
	 * Return true if the download max zoom is set
	 * @return true is set
	 */
	static public boolean isMaxDownloadZoomLevelSet()
	{
		return set_max_download_zoom_level!=-1;
	}
}
