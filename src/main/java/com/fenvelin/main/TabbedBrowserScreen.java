/*
 * Displays one web page under a title taken from the launching Intent's data. The url and title
 * query parameters feed the WebView and the title TextView; with no data or no url, the title is
 * blank and nothing loads.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sity.R;

/**
 * Shows a web page inside the application. The Intent's data carries the page as
 * {@code ?url=...&title=...}.
 */
public class TabbedBrowserScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android refuses window features once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabbedbrowser);
		Uri data = getIntent().getData();
		String url = data != null ? data.getQueryParameter("url") : null;
		String title = data != null ? data.getQueryParameter("title") : null;
		((TextView) findViewById(R.id.tvBrowserTitle)).setText(title != null ? title : "");
		WebView webView = (WebView) findViewById(R.id.wvBrowser);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another browser app.
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
