/*
 * Robolectric tests of MainActivity's tab host and of the page each tab's activity loads. launch
 * and tab are package-wide helpers that DownloadTest also uses. tab builds the activity from the
 * intent registered under a tag, after checking that the intent names the expected class. lastUrl
 * reads the URL a WebView was last told to load, which Robolectric records without going to the
 * network.
 */
package com.SelmeNex.ApkShare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static MainActivity launch()//never destroyed: MainActivity's onDestroy calls System.exit
	{
		// setup runs create, start, postCreate, resume and visible, so the tabs exist and the
		// service has been started when it returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	static <T extends Activity> T tab(MainActivity main, String tag, Class<T> activity)//builds a tab's activity from its intent, as the host would
	{
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// Fails early if the tag leads to an activity other than the one the caller expects.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
	
	static String lastUrl(Activity activity, int id)
	{
		return shadowOf((WebView)activity.findViewById(id)).getLastLoadedUrl();
	}
	
	@Test
	public void launchShowsFiveTabsWithNewSelectedAndStartsTheService()
	{
		MainActivity main = launch();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		String[] labels = {"New", "Popular", "Category", "Search", "Download"};
		int[] icons = {R.drawable.menu_latest, R.drawable.menu_top, R.drawable.menu_categories,
				android.R.drawable.ic_search_category_default, R.drawable.menu_sort};
		for(int i = 0; i < labels.length; i++)
		{
			// Tags run from tab1 to tab5 in the order of the labels.
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag("tab" + (i + 1)));
			assertEquals(labels[i], spec.getIndicatorLabel());
			assertEquals(icons[i], shadowOf(spec.getIndicatorIcon()).getCreatedFromResId());
		}
		// Index 0 is the New tab, selected at launch.
		assertEquals(0, main.getTabHost().getCurrentTab());
		
		Intent service = shadowOf(main).getNextStartedService();
		// The service is started by action rather than by class, so this checks that the package
		// manager resolves the action to DownloadApkService.
		assertEquals("com.SelmeNex.ApkShare.service", service.getAction());
		assertEquals(DownloadApkService.class.getName(), main.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}
	
	@Test
	public void theMainMenuSwitchesTabs()
	{
		MainActivity main = launch();
		// Item Menu.FIRST + n selects tab n - 1: FIRST + 4 gives index 3, Search, and FIRST + 2
		// gives index 1, Popular.
		shadowOf(main).clickMenuItem(Menu.FIRST + 4);
		assertEquals(3, main.getTabHost().getCurrentTab());
		shadowOf(main).clickMenuItem(Menu.FIRST + 2);
		assertEquals(1, main.getTabHost().getCurrentTab());
	}
	
	@Test
	public void eachWebViewLoadsItsPageOfTheSite()
	{
		MainActivity main = launch();
		String site = main.getString(R.string.site);
		assertEquals(site + "new", lastUrl(tab(main, "tab1", NewWebView.class), R.id.newwebview));
		assertEquals(site + "popular", lastUrl(tab(main, "tab2", PopularWebView.class), R.id.popularwebview));
		assertEquals(site + "category", lastUrl(tab(main, "tab3", CategoryWebView.class), R.id.categorywebview));
		
		SearchWebView search = tab(main, "tab4", SearchWebView.class);
		((EditText)search.findViewById(R.id.name)).setText("space race");
		search.findViewById(R.id.search).performClick();
		// The search tab loads nothing at start, so this URL can only come from the button's
		// click.
		assertEquals(site + "search?name=space+race", lastUrl(search, R.id.searchwebview));
	}
}
