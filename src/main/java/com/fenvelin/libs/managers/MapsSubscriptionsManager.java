/*
 * Talks to the subscription web service over HTTPS to check the server status, activate a
 * purchase, validate the current subscription and report tile counts. Each request is a GET URL
 * built from the stored username and password, the device ANDROID_ID and the
 * subscription_type_name setting. The outcome is mirrored in preferences: a non-empty
 * geoportailkey means a license is installed, written by installLicense and blanked by
 * removeInstalledLicense. The is_purchase_ws_new_format setting switches between parsing a
 * structured reply into SubscriptionInfo and the older plain-text replies.
 */
package com.fenvelin.libs.managers;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.SubscriptionInfo;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;

import org.acra.ACRA;

import java.net.URLEncoder;

public class MapsSubscriptionsManager 
{
	public static boolean isServerReady()
	{
		// -1 is passed through as the timeout, and HttpUtils decides what it means.
		return isServerReady(-1);
	}
	
	/**
	 * Check if we can ask to the server
	 * @return
	 */
	public static boolean isServerReady(int timeoutseconds)
	{
		boolean ret = false;
		
		try
		{
			String respts = HttpUtils.getStringFromURL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) 
					+ "/FenvelinWS/MapsSubscriptionsWS.ashx?action=checkServerStatus",timeoutseconds);
			
			// A null reply is reported silently as a timeout, but only when a connection is
			// reported, so checks made offline raise no reports.
			if(respts == null)
			{
				//timeout for HttpUtils
				if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
				{
					Exception e = new Exception("timeout - HttpUtils");
					ACRA.getErrorReporter().handleSilentException(e);
				}
			}
			else
			{
				// Any reply other than exactly Ready, even with surrounding whitespace, gives
				// false.
				ret = respts.equals("Ready");
			}
		}
		catch(Exception ex)
		{
			if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
			{
				ACRA.getErrorReporter().handleSilentException(ex);			
			}
		}
		
		return ret;
	}
	
	/**
	 * Activate the subscription (vérify isServerReady before)
	 * @return
	 */
	public static boolean activateSubscription(String receiptdata) throws Exception
	{
		boolean ret = false;
		SharedPreferences settings = FenvelinApplication.getPreferences();
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String devid =  Settings.Secure.getString(FenvelinApplication.getApplication().getContentResolver(),Settings.Secure.ANDROID_ID); 
		String subscriptiontype = ApplicationSettingsManager.getStringForSetting("subscription_type_name");
		// Username and password are URL-encoded; the device id, receipt and subscription type are
		// appended as they are.
		String url = "https://" + FenvelinApplication.getApplication().getString(R.string.services_url) 
			+ "/FenvelinWS/MapsSubscriptionsWS.ashx?action=activateSubscription&username="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&systemid="+devid+"&paymentmethod=paypal&api=adaptative&receipt="+receiptdata
			+"&subscriptiontype="+subscriptiontype;
		// Exceptions from the encoding or the request are not caught here and reach the caller.
		String result = HttpUtils.getStringFromURL(url);
		if(result != null)
		{
			// In the new format the reply must contain a validity element and parse with status 0
			// before the license is installed; in the old format only the exact text Activation OK
			// counts, and the license is built locally from fixed values.
			if(ApplicationSettingsManager.getBooleanForSetting("is_purchase_ws_new_format"))
			{
				if(result.contains("<validity>"))
				{
					SubscriptionInfo info = new SubscriptionInfo(result);
					if(info.status == 0)
					{
						ret = true;
						installLicense(info);
					}
				}
			}
			else
			{
				if(result.equals("Activation OK"))
				{
					ret = true;
					installLicense(new SubscriptionInfo(0,9999,"PURCHASED", -1));
				}
			}
		}
		
		return ret;
	}
	
	

	public static SubscriptionInfo checkSubscriptionValidity()
	{
		return checkSubscriptionValidity(-1);
	}

	/**
	 * Checks the subscription on the server and returns its information
	 * @return
	 */
	public static SubscriptionInfo checkSubscriptionValidity(int timeoutseconds)
	{
		// Status codes set here are 0 valid, 1 no subscription and 3 check failed; every path
		// assigns ret, so null is never returned.
		SubscriptionInfo ret = null;
		int status = 0;
		
		try
		{
			SharedPreferences settings = FenvelinApplication.getPreferences();
			String username = settings.getString("username", "");
			String password = settings.getString("password", "");
			String devid =  Settings.Secure.getString(FenvelinApplication.getApplication().getContentResolver(),Settings.Secure.ANDROID_ID); 
			String subscriptiontype = ApplicationSettingsManager.getStringForSetting("subscription_type_name");
			
			String url = "https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/MapsSubscriptionsWS.ashx?action=checkSubscriptionValidity&username="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&systemid="+devid
					+"&subscriptiontype="+subscriptiontype+"&tiles_count="+FilesDBManager.getDownloadedMaptilesCount();
			
			String respts = HttpUtils.getStringFromURL(url,timeoutseconds);
			
			// An explicit no-subscription reply removes any installed license.
			if(respts != null && respts.equals("-1 No subscription"))
			{
				status = 1;
				ret = new SubscriptionInfo(status, -1, null, -1);
				removeInstalledLicense();
			}
			else if(respts != null && !respts.equals("") && !respts.equals("Server problem"))
			{
				// In the new format the server's status decides: 0 installs the license and any
				// other value removes it.
				if(ApplicationSettingsManager.getBooleanForSetting("is_purchase_ws_new_format"))
				{
					SubscriptionInfo info = new SubscriptionInfo(respts);
					ret = info;
					if(info.status == 0)
					{
						installLicense(info);
					}
					else
					{
						removeInstalledLicense();
					}
				}
				else
				{
					// The old format sends the number of days left: 42 gives status 0 and installs
					// the license, -3 gives status 1 and removes it, and non-numeric text throws
					// and ends as status 3 with the license untouched.
					int daysleft = Integer.parseInt(respts);
					if(daysleft<0)
					{
						status = 1;
						ret = new SubscriptionInfo(status, -1, null, -1);
						removeInstalledLicense();
					}
					else
					{
						status = 0;
						ret = new SubscriptionInfo(status, daysleft, "PURCHASED", -1);
						installLicense(ret);
					}
				}
			}
			else
			{
				// Null, empty and Server problem replies leave the installed license alone, so a
				// failed check does not remove access.
				if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
				{
					Exception e = new Exception("HttpUtils - error checking subscription - result = " + respts);
					ACRA.getErrorReporter().handleSilentException(e);
				}
				
				status = 3;
				ret = new SubscriptionInfo(status, -1, null, -1);
			}
		}
		catch(Exception ex)
		{
			if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
			{
				ACRA.getErrorReporter().handleSilentException(ex);
			}
			
			ex.printStackTrace();
			
			status = 3;
			ret = new SubscriptionInfo(status, -1, null, -1);
		}
		
		return ret;
	}
	
	public static boolean isLicenseInstalled()
	{
		// Any non-empty key counts as installed; its content is not checked.
		return !FenvelinApplication.getPreferences().getString("geoportailkey", "").equals("");
	}
	
	public static void installLicense(SubscriptionInfo info)
	{
		SharedPreferences settings = FenvelinApplication.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("geoportailkey",info.subscriptionkey);
        if(ApplicationSettingsManager.getBooleanForSetting("is_purchase_ws_new_format"))
        {
        	// cache_limit is written only in the new format, and the old path keeps the previous
        	// value.
        	editor.putInt("cache_limit", info.cache_limit); //cache limit
        }
        // commit writes synchronously, so isLicenseInstalled sees the change as soon as this
        // returns.
        editor.commit();
	}
	
	public static void removeInstalledLicense()
	{
		SharedPreferences settings = FenvelinApplication.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // Blanking the key is what makes isLicenseInstalled return false; cache_limit is left as
        // it is.
        editor.putString("geoportailkey","");
        editor.commit();
	}

	/**
	 * Called to update the last tiles count on server
	 */
	public static void updateTilesCountStats()
	{
		try
		{
			String username = FenvelinApplication.getPreferences().getString("username", "");
			String devid =  Settings.Secure.getString(FenvelinApplication.getApplication().getContentResolver(),Settings.Secure.ANDROID_ID);
			String subscriptiontype = ApplicationSettingsManager.getStringForSetting("subscription_type_name");
			String url = "https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/MapsSubscriptionsWS.ashx?action=updateTilesCountStats&username="+URLEncoder.encode(username, "UTF-8")+"&systemid="+devid
					+"&subscriptiontype="+subscriptiontype+"&tiles_count="+FilesDBManager.getDownloadedMaptilesCount();
			// The reply is ignored and every failure is swallowed, so this never affects the
			// caller.
			HttpUtils.getStringFromURL(url);
		}
		catch(Exception ex)
		{

		}
	}
}
