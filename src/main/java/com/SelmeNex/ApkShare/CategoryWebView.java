/*
 * Category tab: shows its own layout's WebView and loads the site's category page.
 */
package com.SelmeNex.ApkShare;

import android.os.Bundle;

public class CategoryWebView extends ApkWebView
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showWebView(R.layout.categorywebview, R.id.categorywebview);
		loadPage("category");
	}
}
