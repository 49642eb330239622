/*
 * Loads the filter form in the device language and watches every address the WebView goes to. The
 * first address whose path ends in /trails/filter stops the screen and hands its query string back
 * to the caller. If no such address is reached, the result stays RESULT_CANCELED.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.managers.ApplicationSettingsManager;

import java.util.Locale;

/**
 * Shows the trail filter form of the Sity API (https://&lt;sityapi_url&gt;/trails/filterform). The
 * form is sent by GET to .../trails/filter; that request is not loaded: its query string (such as
 * sit_type_velo_loisir=on) is returned as the String extra "result" with RESULT_OK. Back cancels.
 */
public class TrailFilterWebScreen extends Activity {

	/**
	 * Set by the first accepted address, so the result is set and finish is called only once, even
	 * when both hooks below see the same request.
	 */
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			// shouldOverrideUrlLoading is not called for every navigation, so onPageStarted checks
			// as well. Returning true here keeps the filter request from loading.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return returnFilter(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				returnFilter(url);
			}
		});
		setContentView(webview);
		// The part of this address before its '?' ends in /trails/filterform, not /trails/filter,
		// so the form itself loads normally.
		webview.loadUrl("https://" + ApplicationSettingsManager.getStringForSetting("sityapi_url") + "/trails/filterform?lang=" + Locale.getDefault().getLanguage());
	}

	/** Ends the screen with the query of a sent form; false for any other address. */
	boolean returnFilter(String url) {
		int q = url == null ? -1 : url.indexOf('?');
		// For "…/trails/filter?sit_type_velo_loisir=on", q points at the '?', the part before it
		// matches, and "sit_type_velo_loisir=on" becomes the result. An address with no '?' is
		// never taken.
		if (done || q < 0 || !url.substring(0, q).endsWith("/trails/filter"))
			return false;
		done = true;
		Intent data = new Intent();
		data.putExtra("result", url.substring(q + 1));
		setResult(RESULT_OK, data);
		finish();
		return true;
	}
}
