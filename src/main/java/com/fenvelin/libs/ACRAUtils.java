package com.fenvelin.libs;

import android.app.Activity;
import android.os.Bundle;

import java.util.Iterator;

import org.acra.ACRA;

/**
 * Util class that helps to report errors via ACRA
 */
public class ACRAUtils {

	/**
	 * Attaches information about an Activity to the ACRA error reports, useful when an Exception is caught at the onCreate() method.<br><br>
	 * Put here a try{} catch(e){ACRAUtils.reportOnCreate(this); ACRA.getErrorReporter().handleSilentException(e);} to report an exception launched in the onCreate method.
	 * @param act the Activity reporting. Currently records the intent data and the Activity classname.
	 */
	public static final void reportOnCreate(Activity act){
		// Custom data is global to the reporter, so these keys stay attached to every later report
		// until overwritten by the next call.
		ACRA.getErrorReporter().putCustomData("currentActivity.class", act.getClass().getName());
		// Intent fields are recorded only when an intent exists; otherwise reports keep whatever
		// intent values a previous call stored.
		if (act.getIntent() != null) {
			String action = act.getIntent().getAction();
			String scheme = act.getIntent().getScheme();
			String data = act.getIntent().getDataString();
			Bundle extras = act.getIntent().getExtras();
			ACRA.getErrorReporter().putCustomData("currentActivity.intent.action", action);
			ACRA.getErrorReporter().putCustomData("currentActivity.intent.scheme", scheme);
			ACRA.getErrorReporter().putCustomData("currentActivity.intent.data", data);
			ACRA.getErrorReporter().putCustomData("currentActivity.intent.extras", buildBundleString(extras));
		}
	}
	
	/**
	 * Renders a Bundle as "key: value, key: value". Example: {a=1, b=null} gives "a: 1, b: null".
	 * A null bundle gives an empty string, as does an empty one.
	 */
	private static String buildBundleString(Bundle b){
		String s = "";
		if (b == null) {
			return s;
		}
		Iterator<String> keys = b.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = b.get(key);
			if (value == null) {
				s += key + ": null";
			} else {
				s += key + ": " + value.toString();
			}
			// The separator goes only between entries, so the result never ends with ", ".
			if (keys.hasNext()) {
				s += ", ";
			}
		}
		return s;
	}
	
}
