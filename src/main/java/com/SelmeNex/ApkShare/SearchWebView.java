/*
 * Search tab: unlike the other tabs, it loads nothing at start. Each tap on the search button
 * loads the search page with the typed name as its query.
 */
package com.SelmeNex.ApkShare;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.net.URLEncoder;

public class SearchWebView extends ApkWebView
{
	private EditText name;										//the name to search for
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showWebView(R.layout.searchwebview, R.id.searchwebview);
		name = (EditText)findViewById(R.id.name);
		
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Encoding turns spaces into plus signs, so "space race" is sent as
				// name=space+race.
				loadPage("search?name=" + URLEncoder.encode(name.getText().toString()));
			}
		});
	}
}
