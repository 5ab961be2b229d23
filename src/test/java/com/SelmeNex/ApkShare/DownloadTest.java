/*
 * Robolectric tests of the download path: a broadcast URL reaches DownloadApkService, the file is
 * saved in /sdcard/download and recorded in the static history list, and the download tab lists,
 * installs or deletes it. SiteServer is started once for the class on a temp folder of .apk files.
 * Each download test launches MainActivity, takes the service intent it sent and builds the
 * service from it. clear() then destroys the service and empties history, so no test sees
 * another's entries.
 */
package com.SelmeNex.ApkShare;

import static com.SelmeNex.ApkShare.MainActivityTest.launch;
import static com.SelmeNex.ApkShare.MainActivityTest.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private static File site;
	/**
	 * Null until a test calls startService, so clear() destroys a service only when one was built.
	 */
	private ServiceController<DownloadApkService> service;
	
	@BeforeClass
	public static void startSite() throws Exception//the stand-in site, on a folder of two categories
	{
		site = Files.createTempDirectory("site").toFile();
		new File(site, "games").mkdir();
		new File(site, "tools").mkdir();
		Files.write(new File(site, "games/Space Race.apk").toPath(), "space race".getBytes());
		Files.write(new File(site, "tools/zip.apk").toPath(), "zip tool".getBytes());
		// The server sorts /new by lastModified, newest first, so the expected order of zip.apk
		// then Space Race.apk depends on this.
		new File(site, "games/Space Race.apk").setLastModified(1000000000000L);//zip.apk is the newest
		// The server is never stopped and keeps serving on its fixed port for the rest of the run.
		SiteServer.main(new String[]{site.getPath()});
	}
	
	@After
	public void clear()
	{
		if(service != null)
		{
			service.destroy();
		}
		// history belongs to the service class, so it outlives the destroyed service and must be
		// emptied here.
		DownloadApkService.history.clear();
	}
	
	private void startService(MainActivity main)//as the host starts it, from MainActivity's intent
	{
		// getNextStartedService takes the intent MainActivity started, and create() runs only the
		// service's onCreate.
		service = Robolectric.buildService(DownloadApkService.class, shadowOf(main).getNextStartedService()).create();
	}
	
	private static List<String> history(int count) throws InterruptedException//the names downloaded, once there are count of them
	{
		// Polls up to 100 times, 100 ms apart, which is about 10 seconds; on time-out it returns
		// whatever is there, and the caller's assertEquals shows what is missing.
		for(int i = 0; i < 100 && DownloadApkService.history.size() < count; i++)
		{
			Thread.sleep(100);
		}
		List<String> names = new ArrayList<String>();
		for(Map<String, Object> item : DownloadApkService.history)
		{
			names.add((String)item.get("NAME"));
		}
		return names;
	}
	
	private static ListView listOf(DownloadActivity activity)
	{
		// Takes the first child of the content view, so DownloadActivity's ListView must be the
		// root of what it shows.
		return (ListView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	private static List<String> shown(DownloadActivity activity)//the names the list shows, each with the tupian icon
	{
		ListView list = listOf(activity);
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Asks the adapter for each row directly, so the check does not depend on which rows
			// the ListView has laid out.
			View row = list.getAdapter().getView(i, null, list);
			// Fails the test as soon as any row shows another image.
			assertEquals(R.drawable.tupian, shadowOf(((ImageView)row.findViewById(R.id.download_image)).getDrawable()).getCreatedFromResId());
			names.add(((TextView)row.findViewById(R.id.download_file)).getText().toString());
		}
		return names;
	}
	
	private static DownloadActivity downloadTab(String... names)
	{
		for(String name : names)
		{
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("NAME", name);
			DownloadApkService.history.add(item);
		}
		// history is filled before the tab is built, so the list the activity makes when created
		// already holds these names; no service is started.
		return tab(launch(), "tab5", DownloadActivity.class);
	}
	
	private static void answer(int button)
	{
		// Clicks a button of the newest dialog, then idles the main looper so that whatever the
		// click posted runs before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void aTappedApkIsDownloadedAndListed() throws Exception
	{
		MainActivity main = launch();
		startService(main);
		DownloadActivity downloads = tab(main, "tab5", DownloadActivity.class);
		NewWebView web = tab(main, "tab1", NewWebView.class);
		// The listener that ApkWebView set on the tab's WebView, so calling it does what a tapped
		// .apk link would do.
		DownloadListener listener = shadowOf((WebView)web.findViewById(R.id.newwebview)).getDownloadListener();
		String siteUrl = main.getString(R.string.site);
		// Removes copies left by an earlier run, so the byte comparison below cannot pass on old
		// files.
		new File("/sdcard/download/zip.apk").delete();
		new File("/sdcard/download/Space Race.apk").delete();
		
		try(InputStream page = new URL(siteUrl + "new").openStream())
		{
			// Pulls each href out of the /new page; the leading slash is left out because it is
			// appended to the site string.
			Matcher link = Pattern.compile("href=\"/([^\"]*)\"").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
			while(link.find())
			{
				// Only the URL matters; the other arguments are empty or zero because ApkWebView's
				// listener ignores them.
				listener.onDownloadStart(siteUrl + link.group(1), "", "", "", 0);
			}
		}
		// Runs the main looper so the queued broadcasts reach the service.
		shadowOf(Looper.getMainLooper()).idle();
		
		// The assertion expects history in the order the links were sent, which is the /new order.
		assertEquals(Arrays.asList("zip.apk", "Space Race.apk"), history(2));
		for(String name : new String[]{"games/Space Race.apk", "tools/zip.apk"})
		{
			File apk = new File(site, name);
			// Each copy is found by file name alone, so the category folder is not part of the
			// saved path.
			assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File("/sdcard/download/" + apk.getName()).toPath()));
		}
		// Polls up to 50 times, about 5 seconds, idling the looper each time so the refresh
		// broadcast gets delivered.
		for(int i = 0; i < 50 && listOf(downloads).getCount() < 2; i++)//the list is refreshed by DOWNLOAD_LIST
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("zip.apk", "Space Race.apk"), shown(downloads));
	}
	
	@Test
	public void theServiceDropsBadRequestsAndNamesFilesByTheirHeaders() throws Exception
	{
		// A second server on a free port, chosen by passing 0, answers every path with three bytes
		// and sends the query back as Content-Disposition, so each request picks the header the
		// service sees.
		HttpServer headers = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		headers.createContext("/", exchange ->
		{
			String disposition = exchange.getRequestURI().getQuery();
			// With no query no header is sent, so the last request must be named from the URL's
			// last path segment, last.apk.
			if(disposition != null)
			{
				exchange.getResponseHeaders().set("Content-Disposition", disposition);
			}
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write("apk".getBytes());
			exchange.close();
		});
		headers.start();
		MainActivity main = launch();
		startService(main);
		String url = "http://localhost:" + headers.getAddress().getPort() + "/dir/last.apk";
		// Registers other.app so that a context for it can be made below.
		PackageInfo other = new PackageInfo();
		other.packageName = "other.app";
		shadowOf(main.getPackageManager()).installPackage(other);
		main.createPackageContext("other.app", 0).sendBroadcast(new Intent("com.SelmeNex.ApkShare.action.NEW_FILE").putExtra("APK", url + "?filename=other.apk"));//another app's request is not taken
		// A null URL and a file the site lacks must add nothing; the other four cover a
		// double-quoted, a single-quoted and a bare filename, and no header at all.
		String[] requests = {null, main.getString(R.string.site) + "apk/none.apk",
				url + "?" + URLEncoder.encode("attachment;filename=\"quoted.apk\"", "UTF-8"),
				url + "?" + URLEncoder.encode("attachment;filename='single.apk'", "UTF-8"),
				url + "?" + URLEncoder.encode("attachment;filename=plain.apk", "UTF-8"), url};
		for(String request : requests)
		{
			main.sendBroadcast(new Intent("com.SelmeNex.ApkShare.action.NEW_FILE").putExtra("APK", request));
		}
		shadowOf(Looper.getMainLooper()).idle();
		
		// Exactly four names: the other app's request and the two bad ones add nothing, and quotes
		// are stripped from the header's filename.
		assertEquals(Arrays.asList("quoted.apk", "single.apk", "plain.apk", "last.apk"), history(4));
		headers.stop(0);
	}
	
	@Test
	public void aTapThenYesInstallsTheApk()
	{
		DownloadActivity downloads = downloadTab("a.apk", "b.apk");
		// Taps position 1, b.apk, which opens the dialog answered below.
		shadowOf(listOf(downloads)).performItemClick(1);
		answer(AlertDialog.BUTTON_POSITIVE);
		
		// Yes starts a view intent on the saved file with the package-archive type, which is how
		// the package installer is reached.
		Intent install = shadowOf(downloads).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file:///sdcard/download/b.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
	
	@Test
	public void aLongPressThenYesDeletesAndNoKeeps()
	{
		DownloadActivity downloads = downloadTab("a.apk", "b.apk");
		ListView list = listOf(downloads);
		// The view is null and the id is 0, so the listener must act on the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("b.apk"), shown(downloads));
		
		// Fetched again rather than reused, so the check holds even if the activity rebuilt its
		// list.
		list = listOf(downloads);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// No must leave b.apk both in the list and in history.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("b.apk"), shown(downloads));
	}
	
	@Test
	public void clearAllHistoryEmptiesTheList()
	{
		DownloadActivity downloads = downloadTab("a.apk", "b.apk");
		// Relies on DownloadActivity giving its clear-all item the id Menu.FIRST + 5; no dialog is
		// answered, so clearing must happen without one.
		shadowOf(downloads).clickMenuItem(Menu.FIRST + 5);
		assertEquals(0, listOf(downloads).getCount());
	}
}
