/*
 * Registers a user or a device with a remote web service and checks login credentials against it.
 * Each request URL is built from the stored username, device id, app identifier, device language
 * and an optional country number. The password is passed separately to the POST call rather than
 * placed in the URL. Each try method returns 0 on an exact "OK" reply and otherwise records a
 * message that errorMessage() returns afterwards. isUserRegistered reads a flag from the
 * preferences that either constructor fetches.
 */
package com.fenvelin.libs.managers;

import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;
import com.quatador.libs.util.LocaleUtils;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;

public class AccountManager {
	private String mUsername=null;
	private String mPassword=null;
	private String mEmail=null;
	private String mDeviceId = null;
	private String mError = null;
	/**
	 * Defaults to true when the three-argument constructor is used; tryRegister sends it as "True"
	 * or "False".
	 */
	private boolean Newsletter=true;
	
	private SharedPreferences settings;
	
	/**
	 * Exact reply strings that tryLogin compares against; any other reply that is not "OK" makes
	 * it throw.
	 */
	private static final String unknownMember ="-1 Unknown member";
	private static final String unknownDevice ="-2 Unknown device";
	private static final String missingParameter="-3 missing parameter";
	

	public AccountManager(String username, String password, String deviceid){
		mUsername=username;
		mPassword=password;
		mDeviceId=deviceid;
		
		settings=FenvelinApplication.getPreferences();
	}
	

	public AccountManager(String username, String password,
			String email,String deviceid, boolean newsletter) {
		mUsername=username;
		mPassword=password;
		mEmail=email;
		mDeviceId = deviceid;
		Newsletter=newsletter;

		settings=FenvelinApplication.getPreferences();
	}

	/**
	 * Tries to register this user on the site
	 * @return 0 - Registered successfully
	 * @throws Exception - I/O error, lookup failure etc.
	 * 
	 */
	public int tryRegister () throws Exception {
	
		int ReturnValue=-1;
		
	    String application=ApplicationSettingsManager.getStringForSetting("app_identifier");
		String stringnewsletter;
		if(Newsletter)
			stringnewsletter="True";
		else
			stringnewsletter="False";
		// The country parameter is added only when the lookup returns something other than -1, so
		// 3 yields "&country=3" while -1 omits it entirely.
		String countrystring = "";
		int country = LocaleUtils.getCurrentFenvelinCountryNumber();
		if(country != -1)
			countrystring = "&country=" + country;
		// The username uses the one-argument URLEncoder.encode (platform default charset), while
		// email and device id go through encodeParam with UTF-8.
		String url="https://"+FenvelinApplication.getApplication().getString(R.string.services_url)+"/FenvelinWS/Register.ashx?Username="
		+ URLEncoder.encode(mUsername)
		+ "&email=" + encodeParam(mEmail) + "&DeviceType=" + application
		+ "&DeviceId=" + encodeParam(mDeviceId) + "&Lang=" + Locale.getDefault().getLanguage() + "&Newsletter=" + stringnewsletter + countrystring;
		
		String httpResponse = HttpUtils.getStringFromURLPOST(url, Collections.singletonMap("Password", mPassword));
		
		// Any reply other than exactly "OK" is kept verbatim as the error text and the method
		// returns -1; on success mError keeps its earlier value.
		if (httpResponse.equals("OK")){
			ReturnValue = 0;
		}
		else{
			mError = httpResponse;
		}
		return ReturnValue;
	
		
	
	}
	/**
	 * Tries to register this device for the user on the site
	 * @return 0 - Registered successfully
	 * @throws Exception - I/O error, lookup failure etc.
	 * 
	 */
	public int tryRegisterDevice () throws Exception {
	
		int ReturnValue=-1;
		
	    String application=ApplicationSettingsManager.getStringForSetting("app_identifier");
		String countrystring = "";
		int country = LocaleUtils.getCurrentFenvelinCountryNumber();
		if(country != -1)
			countrystring = "&country=" + country;

		// Same endpoint as tryRegister, but without the email and Newsletter parameters.
		String url="https://"+FenvelinApplication.getApplication().getString(R.string.services_url)+"/FenvelinWS/Register.ashx?Username="
		+ URLEncoder.encode(mUsername) + "&DeviceType=" + application
		+ "&DeviceId=" + encodeParam(mDeviceId) + "&Lang=" + Locale.getDefault().getLanguage() + countrystring;
		String httpResponse = HttpUtils.getStringFromURLPOST(url, Collections.singletonMap("Password", mPassword));
		if (httpResponse.equals("OK")){
			ReturnValue = 0;
		}
		else{
			mError = httpResponse;
		}
		return ReturnValue;		
	}
	
	
		

	public int tryLogin() throws Exception{
		int ReturnValue = 0;
		
		String application=ApplicationSettingsManager.getStringForSetting("app_identifier");
	    String params="CheckUser.ashx?Username=" + URLEncoder.encode(mUsername,"UTF-8") + "&DeviceId=" + encodeParam(mDeviceId) + "&DeviceType=" + application;
		String url = "https://"+FenvelinApplication.getApplication().getString(R.string.services_url)+"/FenvelinWS/"+params;
		// Only the endpoint is logged
		GLog.i("Login", "Login URL:" + url.substring(0, url.indexOf('?')));
		String httpResponse = HttpUtils.getStringFromURLPOST(url, Collections.singletonMap("Password", mPassword));
		   
		   // A missing-parameter reply shares the unknown-user message and code -1; an unknown
		   // device gives -2.
		   if (httpResponse.equals(unknownMember) || httpResponse.equals(missingParameter)){
			   mError = FenvelinApplication.getApplication().getString(R.string.unknown_user);
			   ReturnValue = -1;
		   } else if (httpResponse.equals(unknownDevice)){
			   mError = FenvelinApplication.getApplication().getString(R.string.unknown_device);
			   ReturnValue = -2;
		   }else if (httpResponse.equals("OK")){
			   mError= "Logged In";
			   ReturnValue = 0;
		   }
		   else{
			   // Unrecognised replies throw instead of returning a code, so callers must handle
			   // both the return values and this exception.
			   throw new Exception("Unable to check user - server unavailable");
		   }
		return ReturnValue;
	}
	
	
	
	public boolean isUserRegistered()
	{
	    // Returns false both when no preferences are available and when the "registered" key was
	    // never written.
	    if (settings!=null)
	    	return settings.getBoolean("registered", false);
	    else
	    	return false;
			
	}
	
	/**
	 * Null until a try method sets it; a successful tryRegister or tryRegisterDevice leaves the
	 * previous value in place.
	 */
	public String errorMessage()
	{
		return mError;
	}

	private static String encodeParam(String value) throws Exception {
		// String.valueOf turns null into the text "null", so a null email or device id is sent as
		// that literal rather than raising an error.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

}
