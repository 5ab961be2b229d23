/*
 * Base activity for the tabs that browse the site. A subclass calls showWebView first, because
 * loadPage uses the WebView that showWebView stores, and then calls loadPage with a page name.
 * Downloads that the page starts are not fetched here; only their URL is broadcast.
 */
package com.SelmeNex.ApkShare;

import android.app.Activity;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ApkWebView extends Activity
{
	private final static String ACTION = "com.SelmeNex.ApkShare.action.NEW_FILE";
	
	private WebView webView;									//WebView to browse the site
	
	protected void showWebView(int layout, int id)//shows the layout; its WebView keeps the links and hands each .apk to the service
	{
		setContentView(layout);
		webView = (WebView)findViewById(id);
		// Keeps followed links inside this view rather than handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength)
			{
				Intent intent = new Intent(ACTION);
				intent.putExtra("APK", url);
				sendBroadcast(intent);
			}
		});
	}
	
	protected void loadPage(String page)//loads a page of the site
	{
		webView.loadUrl(getString(R.string.site) + page);
	}
}
