/*
 * Displays one web page: it inflates a layout holding a WebView, enables JavaScript, loads a fixed
 * address, then attaches page and chrome clients.
 */
package com.EvmeVan.ui.webinar;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.R;

public class WebViewTestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_online_class);
		final String urlOnCreate = "https://www.prepsite.example/gmat-live-courses";
		// The ID must name a view in the inflated layout, or findViewById returns null and the
		// next call fails.
		final WebView myWebView = (WebView) findViewById(com.EvmeVan.Prep4GRE.R.id.onlineClassesList_web_view);
		
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A plain WebViewClient keeps navigation inside this view rather than opening an external
		// browser.
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.loadUrl(urlOnCreate);
         // This replaces the client set above, since WebView keeps only the latest one.
         myWebView.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onPageFinished(WebView view, String url) {
                final String getVisitedUrl = myWebView.getUrl();
            }
        });
         
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
	}
}
