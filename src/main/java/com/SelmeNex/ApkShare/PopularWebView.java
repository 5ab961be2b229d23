/*
 * Popular tab: loads the site's popular page into its own layout's WebView.
 */
package com.SelmeNex.ApkShare;

import android.os.Bundle;

public class PopularWebView extends ApkWebView
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showWebView(R.layout.popularwebview, R.id.popularwebview);
		loadPage("popular");
	}
}
