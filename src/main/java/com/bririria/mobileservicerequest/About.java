/*
 * onCreate must inflate the about layout before findViewById, because the web view only exists
 * after that; the markup is then handed to loadData inline, as text/html in utf-8.
 */
package com.bririria.mobileservicerequest;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * About screen. It shows the about_html string in a web view.
 */
public class About extends Activity {

	//region "Overrides"

		/** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.about);
	        
	        WebView aboutWebView = (WebView)findViewById(R.id.about_webview);
	        aboutWebView.loadData(getString(R.string.about_html), "text/html", "utf-8");
	    }
	    
	//endregion
}
