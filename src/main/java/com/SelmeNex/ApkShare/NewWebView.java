/*
 * New tab: loads the site's new page into its own layout's WebView.
 */
package com.SelmeNex.ApkShare;

import android.os.Bundle;

public class NewWebView extends ApkWebView
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showWebView(R.layout.newwebview, R.id.newwebview);
		loadPage("new");
	}
}
