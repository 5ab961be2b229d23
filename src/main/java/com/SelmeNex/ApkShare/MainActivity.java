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
	private final static int ITEM2 = Menu.FIRST + 1;
    private final static int ITEM3 = Menu.FIRST + 2;
    private final static int ITEM4 = Menu.FIRST + 3;
    private final static int ITEM5 = Menu.FIRST + 4;

	TabHost tabHost = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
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
		tabHost.setCurrentTab(0);
		
		serviceIntent= new Intent();
		serviceIntent.setAction("com.SelmeNex.ApkShare.service");  
		serviceIntent.setPackage(getPackageName());
		
		startService(serviceIntent);
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopService(serviceIntent);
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
         menu.add(0, ITEM2, 0, "New");
         menu.add(0, ITEM3, 0, "Popular");
         menu.add(0, ITEM4, 0, "Category");
         menu.add(0, ITEM5, 0, "Search");
         return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	//Switch to the tab chosen in the option Menu
         switch (item.getItemId()) 
         {                
	         case ITEM2:          
	        	 tabHost.setCurrentTab(0);;
	             break; 
	         case ITEM3:        
	        	 tabHost.setCurrentTab(1);
	             break; 
	         case ITEM4:   
	        	 tabHost.setCurrentTab(2);
	             break; 
	         case ITEM5:  
	        	 tabHost.setCurrentTab(3);
	             break; 
         }
         return super.onOptionsItemSelected(item);
    }

}
