/*
 * Reports the outcome of an area map download to the statistics web service as one GET request
 * built from the bounding box, tile counts and connection type. Every exception is swallowed, so a
 * reporting failure never reaches the caller.
 */
package com.fenvelin.libs.managers;

import android.provider.Settings;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;

import java.net.URLEncoder;

public class AreaDownloadStatsManager {
	
	public static void addDownload(BBOX bbox, int radius, int duration, String status, int total_tiles, int succeeded_tiles, int failed_tiles, int existing_tiles, boolean wifi_available_at_start){
		try{
			String username = FenvelinApplication.getPreferences().getString("username","");
			Settings.Secure.getString(FenvelinApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
			String subscriptiontype = ApplicationSettingsManager.getStringForSetting("subscription_type_name");
			
			// Records the connection type at the start of the download, not when the report is
			// sent.
			String connection = "wifi";
			if(!wifi_available_at_start)
				connection = "mobile";
			
			String url = 	"https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/AreaDownloadStatsWS.ashx?action=addDownload";
			
			// Only username and status are URL-encoded; the other values are numbers or the
			// subscription setting, appended as they are.
			url += "&username=" + URLEncoder.encode(String.valueOf(username), "UTF-8");
			url += "&application=" + subscriptiontype;
			url += "&xmin=" + bbox.xmin;
			url += "&xmax=" + bbox.xmax;
			url += "&ymin=" + bbox.ymin;
			url += "&ymax=" + bbox.ymax;
			url += "&radius=" + radius;
			url += "&duration=" + duration;
			url += "&status=" + URLEncoder.encode(String.valueOf(status), "UTF-8");
			url += "&totaltiles=" + total_tiles;
			url += "&succeeded_tiles=" + succeeded_tiles;
			url += "&failed_tiles=" + failed_tiles;
			url += "&existing_tiles=" + existing_tiles;
			url += "&connection=" + connection;
			
			GLog.i("areadownloadstats", url);
			

			// The reply is ignored; the request is sent only for its effect.
			HttpUtils.getStringFromURL(url, 5);
		}catch(Exception ex){}
	}

}
