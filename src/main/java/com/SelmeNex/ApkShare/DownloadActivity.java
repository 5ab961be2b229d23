/*
 * Shows the download history as a tappable list and lets the user install or remove entries. The
 * rows are copied from the service's shared history list under that list's lock. The view is
 * rebuilt whenever the download service broadcasts that a download finished. A tap or long press
 * saves the row position in a field and opens a confirmation dialog. The dialog's Yes button then
 * acts on that saved position: a tap installs the APK from the download folder, and a long press
 * removes the history entry.
 */
package com.SelmeNex.ApkShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends Activity
{
	private ListView listView;									//ListView to display the download list
	/**
	 * Adapter rows rebuilt by prepareData; installAPK reads the chosen file name back from here by
	 * list position, so it must match what is on screen.
	 */
	private List<Map<String, Object>> data;
	
	private final static String ACTION_DOWNLOAD_LIST = "com.SelmeNex.ApkShare.action.DOWNLOAD_LIST";
	/**
	 * Same folder the download service writes into; installAPK appends the row's file name to it
	 * to locate the APK.
	 */
	private final static String PATH = "/sdcard/download/";
	private final static int DIALOG_DELETE = 1;
	private final static int DIALOG_INSTALL = 2;
	/**
	 * Menu id for the clear-history item, the only item this activity adds to the options menu.
	 */
	private final static int ITEM_CLEAR_HISTORY = Menu.FIRST + 5;
	
	/**
	 * Set by the long-click listener and read only when the delete dialog's Yes button is pressed.
	 */
	private int deletePosition = 0;								//The Position of the apk
	/**
	 * Set by the click listener and read only when the install dialog's Yes button is pressed.
	 */
	private int installPosition = 0;
	
	/**
	 * Fired by the service's DOWNLOAD_LIST broadcast after each finished download. It runs on the
	 * main thread, so it can rebuild the list view directly.
	 */
	private final BroadcastReceiver downloadListReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateList();
		}	
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_LIST);
        // Registered here and unregistered in onDestroy; the two must stay paired so the receiver
        // is not leaked or unregistered twice.
        registerReceiver(downloadListReceiver, filter);
        
        // Builds the first view, so the activity sets its content here and not from a layout.
        updateList();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	unregisterReceiver(downloadListReceiver);
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
     	menu.add(0, ITEM_CLEAR_HISTORY, 0, "Clear all history");
     	return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	//To handle the option menu selection
     	switch (item.getItemId()) 
     	{
     		case ITEM_CLEAR_HISTORY:
     			clearHistory();
     			break;
     	}
     	// The clear-history case also falls through to super, so the result is whatever the base
     	// class returns.
     	return super.onOptionsItemSelected(item);
    }
    
    public void updateList()  //To display and update the list
    {
    	prepareData();
    	// A fresh ListView replaces the whole content view on every refresh, so the list starts
    	// again at the top.
    	listView = new ListView(this);
    	
    	// Each row map's "image", "file" and "size" keys fill the three views in that order. The
    	// size column always shows a blank.
    	SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.download_list
    												, new String[]{"image", "file", "size"}
    												, new int[]{R.id.download_image, R.id.download_file, R.id.size});
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(itemClickListener);
    	listView.setOnItemLongClickListener(longItemClickListener);
    	setContentView(listView);
		
    }
    
    private void prepareData()//builds the list data from the download history.
    {
    	data = new ArrayList<Map<String, Object>>();
    	Map<String, Object> cache = null;
    	int len = 0;
    	
    	// The service's worker thread appends to history under this same lock, so every access
    	// here synchronizes on it too.
    	synchronized(DownloadApkService.history)
    	{
    		len = DownloadApkService.history.size();
    	}
    	
    	for(int i = 0; i < len; i ++)
    	{
    		// The lock is taken per element, so the service can append between reads. Entries
    		// added after len was read simply wait for the next refresh.
    		synchronized(DownloadApkService.history)
    		{
    			cache = DownloadApkService.history.get(i);
    		}
    		
    		String fileName = (String)cache.get("NAME");
    		
    		// History entries without a NAME are skipped and get no row.
    		if(fileName != null)
    		{
    			Map<String, Object> item = new HashMap<String, Object>();
    			item.put("image", R.drawable.tupian);
    			item.put("file", fileName);
    			item.put("size", " ");
    			
    			data.add(item);
    		}
    	}
    	
    }
    
    private void deleteFile()//removes the selected entry from the download history.
    {
    	synchronized(DownloadApkService.history)
    	{
    		// remove(int) drops the entry at that index; updateList then rebuilds the rows from
    		// what remains.
    		DownloadApkService.history.remove(deletePosition);
    	}
    	
    	updateList();
    }
    
    private void clearHistory()//to delete all history.
    {
    	synchronized(DownloadApkService.history)
    	{
    		// Empties the shared list itself, so the next refresh shows an empty list.
    		DownloadApkService.history.clear();
    	}
    	
    	updateList();
    }
    
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			installPosition = position;
			// Opens the dialog built by onCreateDialog for this id. The position is stored first,
			// because the dialog reads it only when Yes is pressed.
			showDialog(DIALOG_INSTALL);
		}    	
    };
    
    AdapterView.OnItemLongClickListener longItemClickListener = new AdapterView.OnItemLongClickListener()
    {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) 
		{
			deletePosition = position;
			showDialog(DIALOG_DELETE);
			// Returning true consumes the long press, so the plain click listener does not also
			// open the install dialog.
			return true;
		}    	
    };
    
    
    /**
     * Android calls this only the first time each id is shown and then reuses the dialog. That
     * still works because the Yes handlers read deletePosition or installPosition at click time,
     * not at build time.
     */
    @Override
    protected Dialog onCreateDialog(int id)//create dialog, call builddialog and return dialog
    {
    	Dialog dialog = null;
    	
    	switch(id)
    	{
    		case DIALOG_DELETE:
    			dialog = buildDeleteDialog(this);
    			break;
    		case DIALOG_INSTALL:
    			dialog = buildInstallDialog(this);
    			break;
    	}
    	
    	return dialog;
    }
    
    private Dialog buildDeleteDialog(Context context)//builds the delete confirmation dialog
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage("Delete the apk ？");
    	
    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				deleteFile();
			}  		
    	});
    	
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener()
    	{

			// The No button adds no action; the AlertDialog closes itself when the button is
			// pressed.
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
    		
    	});
    	return builder.create();
    }
    
    private Dialog buildInstallDialog(Context context)//builds the install confirmation dialog
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage("Install the apk ？");
    	
    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				installAPK();
			}  		
    	});
    	
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				
			}
    	});
    	
    	return builder.create();
    }
    
    private void installAPK()//installs the selected downloaded apk.
    {
    	String fileName = (String)data.get(installPosition).get("file");
    	File apk = new File(PATH + fileName);
    	try
    	{
    		Uri uri = Uri.parse("file://" + apk.getAbsolutePath());
    		Intent installIntent = new Intent(Intent.ACTION_VIEW);
    		// The package-archive MIME type lets the system route the intent to the package
    		// installer.
    		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
    		// Starts the installer as its own task instead of inside this tab's activity stack.
    		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(installIntent);
    	}
    	catch(Exception e)
    	{
    		// For example, when no activity handles the intent, the user sees a short toast naming
    		// the file instead of the activity crashing.
    		e.printStackTrace();
    		Toast.makeText(this, "Can't install " + fileName, Toast.LENGTH_SHORT).show();
    	}
    }
 }
