/*
 * Shows a trail catalog web page, turns the first loaded page that names a trail into a result
 * code, then finishes. The page URL comes from the trails_catalog_url preference, and the
 * WebViewClient's onPageFinished inspects each finished URL. Pressing back returns the caller's
 * code from the intent. Without a connection, or if loading throws, a built-in bilingual error
 * page is shown instead.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.util.UrlUtils;

import java.util.HashMap;

public class TrailsCatalogWebScreen extends Activity {

    /**
     * Caller's code from the "from" extra, or -1 when absent; sent back on the back key.
     */
    private int from;
	/**
	 * Set once a trail is found, so later page loads are ignored.
	 */
	private boolean trail_chosen=false;
	@Override
    protected void onStart() {
    	super.onStart();
    	AnalyticsTracker.instance().setScreenName(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        from = getIntent().getIntExtra("from", -1);
        
        String url = PreferencesManager.getInstance().getStringForPreference("trails_catalog_url");
        final WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are never served from cache, so each load fetches from the network.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setWebChromeClient(new WebChromeClient(){
			 public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			     return super.onJsAlert(view, url, message, result);
			   }
		});
	    webview.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		if(trail_chosen || url==null) return;
	    		Integer trail_id=null;
	    		// Catalog detail pages carry the trail id in their name: a URL ending in
	    		// tours/mobile-42.html yields 42. A parse error leaves trail_id null.
	    		if(url.contains("tours/mobile-")){
	    			try{
		    			String trail_id_string=url.split("tours/mobile-")[1].split(".html")[0];
		    			trail_id=Integer.parseInt(trail_id_string);
	    			}catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}else if(url.startsWith("https://qr.trailcodes.example/QRManager/mobiledetail.jsp?")){
	    			try{
	    				HashMap<String, String> params = UrlUtils.getUrlParameters(url);
	    				String serial_qr = params.get("serial");
	    				if(serial_qr !=null){
	    					PreferencesManager.getInstance().putStringForPreference("rando-serialqr",serial_qr);
	    					String trail_id_string=params.get("id_rando");
			    			trail_id=Integer.parseInt(trail_id_string);
	    				}
	    			}catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		if(trail_id!=null){
	    			trail_chosen=true;
	    			// Removing the client stops further page callbacks while the activity
	    			// finishes.
	    			webview.setWebViewClient(null);
	    			// The result is 100000 plus the trail id, so trail 42 returns 100042.
	    			TrailsCatalogWebScreen.this.setResult(100000+trail_id);
	            	finish();
	    		}
	    	}
	    	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
	    		super.onPageStarted(view, url, favicon);
	    	}
	    	
	    	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Links load in this same view rather than in an external browser.
	        	view.loadUrl(url);
	            return false;
	        }
	     });
        setContentView(webview);
	    try {
	      if( FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
	    	  webview.loadUrl(url); 
	      }
	      else webview.loadData(getErrorHtml(), "text/html","utf-8");
	    } catch(Exception e) {
	      webview.loadData(getErrorHtml(), "text/html","utf-8");
	    }
	}

	private String getErrorHtml() { 
		return "<html><head>" +
				"<meta name=\"viewport\" content=\"width=320; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">"+
				"<meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"content-type\"><title>Hikemap Android - Help</title>" +
				"</head><body style=\"background-color:#000; color:#FFF; font-family:Arial, Helvetica, sans-serif; \"><div>" +
				"<h1>Sorry!</h1><p> This page is only available online.</p><hr/>" +
				"<h1>D&eacute;sol&eacute;!</h1><p>Cette page est disponible uniquement en ligne.</p>" +
				"</div></body></html>";
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Codes other than 100 and 147 become 147, so an intent without "from" (-1) returns
        	// 147.
        	if (from != 100 && from !=147) {
        		from = 147;
        	}
        	setResult(from);
            finish();
        }
        return super.onKeyDown(keyCode, event);
	}
}
