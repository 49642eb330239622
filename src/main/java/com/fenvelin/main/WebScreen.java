/*
 * Shows a web page or inline HTML passed in through the PrefFile shared preferences, and returns a
 * caller-chosen result code on back. onCreate reads web_url and back_to and deletes both keys. It
 * then renders inline markup, loads a live URL, or shows a built-in error page.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;

public class WebScreen extends Activity {
   
    /**
     * Result code sent on back; 100 when back_to was not stored.
     */
    private int backto;
    @Override
    protected void onStart() {
    	super.onStart();
    	AnalyticsTracker.instance().setScreenName(this);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState); 
            ACRAUtils.reportOnCreate(this);
            // Remove title bar 
            this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

            // Create a WebView 
            WebView webview = new WebView(this); 
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
             
             setContentView(webview);
 		 	SharedPreferences settings = getSharedPreferences("PrefFile", 0);
	         String url = settings.getString("web_url", null);
	         backto = settings.getInt("back_to", 100);
			SharedPreferences.Editor editor = settings.edit();
			// Removing the keys makes the handoff single-use: opening the screen again without new
			// values finds no URL.
			editor.remove("web_url");
			editor.remove("back_to");
			editor.commit();
	        // A missing URL becomes empty, so the contains check below cannot throw.
	        if (url == null) url = "";
	        try {
	 	      // Text containing "<html" in any case is treated as the page itself and rendered
	 	      // with the app's assets folder as base, so relative links resolve to bundled files.
	 	      // This branch needs no connection.
	 	      if(url.toLowerCase().contains("<html")){
	 	    	  webview.loadDataWithBaseURL("file:///android_asset/", url, "text/html","utf-8",null);
	 	      }else if( FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
	 	    	  webview.loadUrl(url); 
	 	      }
	 	      else webview.loadDataWithBaseURL(null, getErrorHtml(), "text/html","utf-8",null);
	 	    } catch(Exception e) {
	 	      webview.loadDataWithBaseURL(null, getErrorHtml(), "text/html","utf-8",null);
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
        	setResult(backto);
            finish();
        }
        return super.onKeyDown(keyCode, event);
	}
    
    
}
