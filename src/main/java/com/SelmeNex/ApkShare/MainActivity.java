/*
 * Main screen: a tab host whose five tabs each run their own activity, the last one being the
 * download list. It also starts the download service by action, limited to this app's package.
 * Closing the screen stops that service and ends the process. The options menu switches to the
 * first four tabs by index.
 */
package com.SelmeNex.ApkShare;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

public class MainActivity extends TabActivity implements TabHost.TabContentFactory
{

	Intent serviceIntent;
	/**
	 * Ids for the options menu items; each one maps to a fixed tab index in onOptionsItemSelected.
	 */
	private final static int ITEM_NEW = Menu.FIRST + 1;
    private final static int ITEM_POPULAR = Menu.FIRST + 2;
    private final static int ITEM_CATEGORY = Menu.FIRST + 3;
    private final static int ITEM_SEARCH = Menu.FIRST + 4;

	TabHost tabHost = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Requested before getTabHost, which sets up the content view, because window features
        // have to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/*Set up the tabs of the page*/
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab1")
		  .setIndicator("New",getResources().getDrawable(R.drawable.menu_latest))
		  .setContent(new Intent(this,NewWebView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2")
		  .setIndicator("Popular",getResources().getDrawable(R.drawable.menu_top))
		  .setContent(new Intent(this,PopularWebView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3")
		  .setIndicator("Category",getResources().getDrawable(R.drawable.menu_categories))
		  .setContent(new Intent(this,CategoryWebView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab4")
		  .setIndicator("Search",getResources().getDrawable(android.R.drawable.ic_search_category_default))
		  .setContent(new Intent(this,SearchWebView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab5")
		  .setIndicator("Download",getResources().getDrawable(R.drawable.menu_sort))
		  .setContent(new Intent(this,DownloadActivity.class)));
		// Tab indices follow the order the tabs were added above: New is 0 and Download is 4.
		tabHost.setCurrentTab(0);
		
		serviceIntent= new Intent();
		serviceIntent.setAction("com.SelmeNex.ApkShare.service");  
		// Setting the package keeps the action-based intent inside this app.
		serviceIntent.setPackage(getPackageName());
		
		startService(serviceIntent);
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopService(serviceIntent);
		// Ends the whole process after the service stop, so the other tab activities and the
		// worker thread go with it.
		System.exit(0);
	}

	@Override
	public View createTabContent(String tag)
	{
		return null;
	}

	@Override 
    public boolean onCreateOptionsMenu(Menu menu) {                     
    	//To Create the Option Menu
         super.onCreateOptionsMenu(menu); 
         menu.add(0, ITEM_NEW, 0, "New");
         menu.add(0, ITEM_POPULAR, 0, "Popular");
         menu.add(0, ITEM_CATEGORY, 0, "Category");
         menu.add(0, ITEM_SEARCH, 0, "Search");
         return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	//Switch to the tab chosen in the option Menu
         switch (item.getItemId()) 
         {                
	         // These cases rely on the tab order in onCreate; the Download tab at index 4 has no
	         // menu item.
	         case ITEM_NEW:          
	        	 tabHost.setCurrentTab(0);
	             break; 
	         case ITEM_POPULAR:        
	        	 tabHost.setCurrentTab(1);
	             break; 
	         case ITEM_CATEGORY:   
	        	 tabHost.setCurrentTab(2);
	             break; 
	         case ITEM_SEARCH:  
	        	 tabHost.setCurrentTab(3);
	             break; 
         }
         return super.onOptionsItemSelected(item);
    }

}
