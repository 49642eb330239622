/*
 * Shows a page in an in-app WebView using query parameters from the launching intent's data URI: a
 * title, and either inline HTML or a URL. onCreate binds the views and reads the parameters, then
 * installs a WebViewClient and loads the content. The client counts navigations in
 * m_NumberOfLoads, so the first load stays inside the WebView while later link taps also open an
 * external viewer. The progress bar is hidden when any page finishes loading.
 */
package org.garsario.app.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvelin.libs.ACRAUtils;
import com.sity.R;

public class BrowserActivity extends Activity{

	public static final String TAG = BrowserActivity.class.getName();
	WebView wbvMain;
	int m_NumberOfLoads = 0;
	String m_Url;
	String m_HTML;
	String m_Title;
	ProgressBar prgBar;
	TextView txtTitle;
	
	private void loadComponents(){
		wbvMain = (WebView)this.findViewById(R.id.wbvMain);
		prgBar = (ProgressBar)this.findViewById(R.id.prgBar);
		txtTitle = (TextView)this.findViewById(R.id.txtTitle);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ACRAUtils.reportOnCreate(this);
        
        this.setContentView(R.layout.browser);
        
        loadComponents();

    	//On récupère les paramètres souhaités en paramètre.
        Intent i = this.getIntent();
        // getData() must be non-null; a parameter missing from the URI comes back as null, and
        // m_Url is only used when html is null or empty.
        m_Url = i.getData().getQueryParameter("url");
        m_HTML = i.getData().getQueryParameter("html");
        m_Title = i.getData().getQueryParameter("title");
        txtTitle.setText(m_Title);
        
    	wbvMain.getSettings().setJavaScriptEnabled(true);
    	wbvMain.setWebViewClient(new WebViewClient() {
    		// On the first call m_NumberOfLoads is 0, so only the counter moves to 1; on every
    		// later call an ACTION_VIEW intent is also started. Returning false in both cases lets
    		// the WebView itself load the url as well.
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			if(m_NumberOfLoads>0){
    				//After the first load, links are also opened in an external viewer
    				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			        Uri u = Uri.parse(url);
			        i.setData(u);  
			        startActivity(i);
			        
    			}
    			m_NumberOfLoads++;
    			return false;
    		}
    		
    	    public void onPageFinished(WebView view, String url) {
    	    	prgBar.setVisibility(ProgressBar.INVISIBLE);
    	    }
    	});
    	if(m_HTML!=null && !m_HTML.equals("")){
    		// The asset base URL lets relative references inside the supplied HTML resolve against
    		// the app's asset folder.
    		wbvMain.loadDataWithBaseURL("file:///android_asset/", m_HTML,"text/html","utf-8",null);
    	}else{
    		wbvMain.loadUrl(m_Url.replace("webpage:", ""));
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    }
    
    @Override 
    public void onPause(){
    	super.onPause();
    	
    }
    
    /**
     * Returns true when newUrl equals oldUrl after cutting at the first '#', e.g. "a/b#top"
     * against "a/b"; otherwise it counts one more load and returns false.
     */
    public boolean canLoadURL(String newUrl, String oldUrl){
    	if(newUrl.contains("#")){
    		String temp = newUrl.substring(0, newUrl.indexOf("#"));
    		if(temp.equals(oldUrl)){
    			return true;
    		}
    	}else{
    		if(newUrl.equals(oldUrl)){
    			return true;
    		}
    	}
    	m_NumberOfLoads++;
    	return false;
    }
}
