/*
 * Fetches the place on a worker thread. Back on the UI thread, it renders the place's HTML in a
 * WebView, or shows an error message when none came.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.sit.entities.Places;
import com.sity.R;

/**
 * Shows the page of a place, whose id comes as extra `index`.
 */
public class MinicarteDisplayScreen extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		// When the extra is missing, -1 goes to the lookup unchanged.
		final int placeId = getIntent().getIntExtra("index", -1);
		new Thread(new Runnable() {
			public void run() {
				Places place = null;
				try {
					place = SityAPI.getPlace(placeId);
				} catch (SityAPIException e) {
					// A lookup error is handled like a missing place.
					place = null;
				}
				final Places shown = place;
				runOnUiThread(new Runnable() {
					public void run() {
						if (shown == null) {
							MessagesManager.showSimpleMessage(MinicarteDisplayScreen.this, R.string.sityapi_error_obtaining_place_info);
						} else {
							// The HTML is loaded as UTF-8 text with no base URL.
							webView.loadDataWithBaseURL(null, shown.getHTML(), "text/html", "utf-8", null);
						}
					}
				});
			}
		}, "minicarte").start();
	}
}
