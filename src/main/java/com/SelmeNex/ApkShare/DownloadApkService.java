/*
 * Background service that downloads APKs one at a time and records the finished ones. A broadcast
 * receiver appends each requested URL to a static queue and notifies its monitor. A single worker
 * thread waits on that queue and peeks at the head. It streams the file into the download folder,
 * appends the saved name to the static history list, and only then removes the head. After each
 * success it broadcasts DOWNLOAD_LIST so DownloadActivity rebuilds its list from history. Both
 * lists are guarded by synchronizing on the list objects themselves.
 */
package com.SelmeNex.ApkShare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadApkService extends Service
{
	private static final String PATH = "/sdcard/download/";
	
	/**
	 * Written and read only by the worker thread, through initFileInfo and then startDownloadFile,
	 * one request at a time.
	 */
	private String apkUrl;								//URL of the apk being downloaded
	
	private final static String ACTION = "com.SelmeNex.ApkShare.action.NEW_FILE";
	private final static String ACTION_TOAST = "com.SelmeNex.ApkShare.action.toast";
	private final static String ACTION_DOWNLOAD_LIST = "com.SelmeNex.ApkShare.action.DOWNLOAD_LIST";
	private final static String PERMISSION = "com.SelmeNex.ApkShare.permission.NEW_FILE";	//only apps signed as this one may send ACTION
	
	/**
	 * Pending requests, each a map with an "APK" URL. The head stays in the list while it
	 * downloads. Its monitor is also the wait/notify channel that wakes the worker.
	 */
	private static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Names of finished downloads under the "NAME" key. DownloadActivity reads and edits this
	 * list, always while holding its lock.
	 */
	public static List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();

	private HandleThread thread;
	
	Handler handler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
		}
	};
	
	/**
	 * Adds the request to the tail. The notify is what wakes the worker when it is blocked on an
	 * empty queue.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() 
	{  
        @Override  
        public void onReceive( Context context, Intent intent ) 
        {  
        	String apkUrl = intent.getStringExtra("APK");
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("APK", apkUrl);
        	
        	synchronized(data)
        	{
        		data.add(item);
        		data.notify();
        	}
       }  
    };  
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		File dir = new File(PATH);
		// mkdir creates only the last folder level, and its result is ignored, so an existing
		// folder is fine.
		dir.mkdir();
		
		IntentFilter filter = new IntentFilter(ACTION);  
        // Only senders holding PERMISSION can deliver ACTION to this receiver.
        registerReceiver(downloadReceiver, filter, PERMISSION, null);  
		
		thread = new HandleThread();
		// The worker starts after the receiver is registered and blocks until the first request
		// arrives.
		thread.start();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the run flag and wakes the worker if it is waiting. A download already in
		// progress still finishes its current loop pass.
		thread.requestExit();
		unregisterReceiver(downloadReceiver);  
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	private void initFileInfo(Map<String, Object> cache)
	{
		apkUrl = (String)cache.get("APK");
	}
	
	private String startDownloadFile() throws IOException//downloads the file at apkUrl into PATH and returns its name
	{
		URL fileUrl = new URL(apkUrl);
		
		URLConnection urlConn = fileUrl.openConnection();
		
		InputStream is = urlConn.getInputStream();
		try
		{
			String filename = getFilename(urlConn);
			// Keeps only what follows the last slash, so a header name like dir/app.apk is saved
			// as app.apk inside PATH.
			filename = filename.substring(filename.lastIndexOf('/') + 1);
			
			File f = new File(PATH + filename);
			
			OutputStream os = new FileOutputStream(f);
			try
			{
				byte[] buf = new byte[1024];
				int len = 0;
				// Copies up to 1 KB per read until read returns -1 at end of stream.
				while((len = is.read(buf)) > 0)
				{
					os.write(buf, 0, len);
				}
				
				os.flush();
			}
			finally
			{
				os.close();
			}
			
			return filename;
		}
		finally
		{
			is.close();
		}
	}
	
	private void noticeDownloadList()//when the download completed, it's called to tell the download list to refresh.
	{
		Intent intent = new Intent(ACTION_DOWNLOAD_LIST);
		sendBroadcast(intent);
	}
	
	private String getFilename(URLConnection c)//get the file name from the headers or the URL.
	{
		// A Content-Disposition name wins. Otherwise, a URL ending in /files/app.apk yields
		// app.apk, and a URL with no slash is used whole, because lastIndexOf gives -1 and
		// substring starts at 0.
		String disposition = c.getHeaderField("Content-Disposition");
		String dispFilename = getFilenameFromDisposition(disposition);
		if(dispFilename == null)
		{
			//fall back to the last segment of the URL
			dispFilename = "";
			try
			{
				String url = c.getURL().toString();
				dispFilename = url.substring(url.lastIndexOf('/') + 1);
			}
			catch (IndexOutOfBoundsException e) 
			{
			}
		}
		
		return dispFilename;
	}
	
	private String getFilenameFromDisposition(String disp)
	{
		if(disp == null)
		{
			return null;
		}
		else
		{	
			// Captures just the first character after filename= to decide whether the value is
			// quoted.
			Pattern p1 = Pattern.compile("filename=(.)");
			Matcher m1 = p1.matcher(disp);
			
			Pattern p2 = null;
			String delim;
			String dispFilename = null;
			
			if(m1.find() && m1.groupCount() >= 1)
			{
				delim = m1.group(1);
				if("'".equals(delim) || "\"".equals(delim))
				{
					// Quoted form: for attachment; filename="app.apk", the pattern becomes
					// filename="([^"]*)" and captures app.apk.
					p2 = Pattern.compile("filename=" + delim + "([^" + delim + "]*)" + delim);
				}
				else
				{
					// Unquoted form: for filename=app.apk size=3, the value runs up to the first
					// space, giving app.apk.
					p2 = Pattern.compile("filename=([^ ]*)( .*)?$");
				}
				
				Matcher m2 = p2.matcher(disp);
				if(m2.find() && m2.groupCount() >= 1)
				{
					dispFilename = m2.group(1); 
				}
			}
			
			return dispFilename;
		}
	}
	
	private class HandleThread extends Thread
	{
		private boolean bRun = true;
		private Map<String, Object> cache = null;
		
		public void requestExit()
		{
			// The flag is set before the notify, so the worker sees it when it wakes and leaves
			// the loop.
			bRun = false;
			synchronized(data)
			{
				data.notify();
			}
		}
		
		public void run()
		{
			while(bRun)
			{
				synchronized(data)
				{
					if(data.size() <= 0)
					{
						try
						{
							// After waking, the continue re-checks both bRun and the queue size,
							// so an early or extra wake-up just waits again.
							data.wait();
						}
						catch (InterruptedException e) 
						{
						}
						continue;
					}
					else
					{
						// Peeks without removing; index 0 is safe later because only this thread
						// removes from data.
						cache = data.get(0);
					}
				}
				
				if(cache != null)
				{
					initFileInfo(cache);
					if(apkUrl == null)
					{
						synchronized(data)
						{
							// A request without an APK URL is dropped without a download.
							data.remove(0);	
						}
					}
					else
					{
						try
						{
							//start to download the file
							String file = startDownloadFile();
							
							//add file name to history
							Map<String,Object> item = new HashMap<String, Object>();
							item.put("NAME", file);
							
							synchronized(history)
							{
								history.add(item);
							}
							
							//remove the head
							synchronized(data)
							{
								// The head is removed only after the name is in history, so the
								// request leaves the queue once it is recorded.
								data.remove(0);
							}
							
							noticeDownloadList();
						}
						catch(Exception e)
						{
							synchronized(data)
							{
								// A failed download is also dropped from the queue, so one bad URL
								// cannot be retried forever and block later requests.
								data.remove(0);
							}
								
							e.printStackTrace();
						}
					}
					
					cache = null;
				}
				
				
			}
		}
	}
}
