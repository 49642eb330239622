/*
 * Builds the privacy policy address from the app's sso_app_key setting and the user's language,
 * then opens it in a browser. The language comes from the "language" preference and falls back to
 * the app's current_language string resource.
 */
package com.fenvelin.libs;

import android.app.Activity;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.util.AndroidUtils;

public class PrivacyPolicyUtils {
	
	public static void showPrivacyPolicy(Activity callingActivity){
		String url = getPrivacyPolicyUrl();
		AndroidUtils.InvokeBrowser(callingActivity, url);
	}
	
	public static String getPrivacyPolicyUrl() {
		// Get current language
		String lang = FenvelinApplication.getPreferences().getString("language",FenvelinApplication.getGlobalResources().getString(com.sity.R.string.current_language));
		String url = "https://connect.vendor.example/" + ApplicationSettingsManager.getStringForSetting("sso_app_key") + "/privacy_policy.html?lang=" + lang;
		return url;
	}

}
