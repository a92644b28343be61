/*
 * Robolectric tests of the login and logout that ArticleWebViewActivity watches for, of
 * PinMarkletActivity pinning shared text, and of MiscListViewActivity's saved, liked and search
 * lists. Login is driven by putting cookies into CookieManager for FEED and calling the web view
 * client's onLoadResource with FEED; the screen then reads the session and finishes. The list test
 * reuses ViewerTest.insertPins and ViewerTest.column, so pins and their order are those of
 * ViewerTest.
 */
package net.dravedex.android.pinhog3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import java.io.FileWriter;

import net.dravedex.android.pinhog3.service.RSSReaderService;
import net.dravedex.android.pinhog3.util.Article;
import net.dravedex.android.pinhog3.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The web screens and the lists of saved, liked and found pins. */
@RunWith(RobolectricTestRunner.class)
public class WebAndListTest {

	@Before
	public void newProcess() {
		Host.newProcess();
	}

	/**
	 * The address the login screen must load first.
	 */
	static final String LOGIN = "https://m.pinterest.com/login/";
	/**
	 * The resource whose load logIn reports to the web view client to end a login.
	 */
	static final String FEED = "http://www.pinterest.com/resource/UserHomefeedResource/get/?data=%7B%7D";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preference file ViewerTest uses; it holds the session cookie value.
	 */
	private final SharedPreferences misc = app.getSharedPreferences("MISCSAVEDPREFS", 0);

	@After
	public void settle() {
		assertTrue(Host.runUntilIdle(60000));
	}

	private static WebView webView(Activity a) {
		return a.findViewById(R.id.wvArticleWebView);
	}

	private Intent loginScreen() {
		// Uses the extra keys as plain strings, the form RssActivity's login intent is checked
		// against below.
		return new Intent(app, ArticleWebViewActivity.class).putExtra("ARTICLEURL", LOGIN).putExtra("SOURCENAME", "Pinterest Login");
	}

	/** Opens the login screen and loads the home-feed resource with the given session cookie. */
	private Activity logIn(Intent open, String cookie) {
		Activity web = Robolectric.buildActivity(ArticleWebViewActivity.class, open).setup().get();
		assertEquals(LOGIN, shadowOf(webView(web)).getLastLoadedUrl());
		// Each newline-separated cookie is set on its own, since setCookie takes one cookie at a
		// time.
		for (String c : cookie.split("\n"))
			CookieManager.getInstance().setCookie(FEED, c);
		// Calls the client directly, as no page really loads under Robolectric; the screen must
		// finish whether or not the login succeeded.
		shadowOf(webView(web)).getWebViewClient().onLoadResource(webView(web), FEED);
		assertTrue(web.isFinishing());
		return web;
	}

	/** The login stores the session, and the main screen on "home feed" refreshes it; logout clears it. */
	@Test
	public void loginRefreshesHomeFeedAndLogoutClears() throws Exception {
		// Makes "home feed" the first channel and the saved current channel, so a successful login
		// must refresh it.
		try (FileWriter w = new FileWriter(Utilities.getStorageDir(app, true) + "/currentchannels.txt")) {
			w.write("home feed\npopular\n");
		}
		misc.edit().putString(RssActivity.CURRCHANNELSAVED, "home feed").commit();
		RssActivity main = Robolectric.buildActivity(RssActivity.class).setup().get();
		shadowOf(app).clearStartedServices();
		assertTrue(Host.runUntil(Host::quiet, 10000));

		main.findViewById(R.id.ibLogin).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(LOGIN, open.getStringExtra("ARTICLEURL"));
		Activity web = logIn(open, "_pinterest_sess=\"abc\"");
		// The stored session is the value without its quotes.
		assertEquals("abc", misc.getString(ArticleWebViewActivity.PINTERESTCOOKIE, null));
		assertEquals("Logged in successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// Running the main looper lets the main screen handle the login result, which starts the
		// refresh service for "home feed".
		shadowOf(Looper.getMainLooper()).idle();
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(RSSReaderService.class.getName(), refresh.getComponent().getClassName());
		assertEquals("home feed", refresh.getStringExtra(RssActivity.CHANNELNAME));

		Activity pinPage = Robolectric.buildActivity(ArticleWebViewActivity.class, new Intent(app, ArticleWebViewActivity.class)
				.putExtra("ARTICLEURL", "http://m.pinterest.com/pin/1/").putExtra("SOURCENAME", "pinner")).setup().get();
		// Loading the logout address clears the cookies and resets the stored session to
		// PINCOOKIEDEFAULT.
		shadowOf(webView(pinPage)).getWebViewClient().onLoadResource(webView(pinPage), "https://m.pinterest.com/logout/");
		assertNull(CookieManager.getInstance().getCookie(FEED));
		assertEquals(ArticleWebViewActivity.PINCOOKIEDEFAULT, misc.getString(ArticleWebViewActivity.PINTERESTCOOKIE, null));
		assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());
	}

	/** The session value must be quoted, and only the first _pinterest_sess entry counts. */
	@Test
	public void sessionCookieParsing() {
		// An unquoted value fails: RESULT_CANCELED, the failure toast, and nothing stored.
		Activity web = logIn(loginScreen(), "_pinterest_sess=abc");
		assertEquals("Logged in failed", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
		assertNull(misc.getString(ArticleWebViewActivity.PINTERESTCOOKIE, null));

		// Clears the first attempt's cookie so only the three below are present.
		CookieManager.getInstance().removeAllCookie();
		// "old_pinterest_sess=x" comes before the quoted entry and contains "_pinterest_sess", so
		// it is the entry found first; its unquoted value fails the login although a valid entry
		// follows.
		logIn(loginScreen(), "csrftoken=\"t\"\nold_pinterest_sess=x\n_pinterest_sess=\"abc\"");
		assertEquals("Logged in failed", ShadowToast.getTextOfLatestToast());
		assertNull(misc.getString(ArticleWebViewActivity.PINTERESTCOOKIE, null));
	}

	/** Text another app shares is pinned: login first without a session, the pin script after every page. */
	@Test
	public void pinASharedPage() {
		String page = "http://www.example-travel.com/blue-bay";
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page);
		// The manifest must route plain-text ACTION_SEND to PinMarkletActivity.
		ResolveInfo handler = app.getPackageManager().resolveActivity(share, 0);
		assertEquals(PinMarkletActivity.class.getName(), handler.activityInfo.name);
		share.setClassName(app, handler.activityInfo.name);

		Activity pin = Robolectric.buildActivity(PinMarkletActivity.class, share).setup().get();
		// With no stored session the login screen opens for a result and the shared page is not
		// loaded yet.
		IntentForResult login = shadowOf(pin).getNextStartedActivityForResult();
		assertEquals(LOGIN, login.intent.getStringExtra("ARTICLEURL"));
		assertNull(shadowOf(webView(pin)).getLastLoadedUrl());
		// A result with the PINTERESTLOGGEDIN action makes the screen load the shared page.
		shadowOf(pin).receiveResult(login.intent, Activity.RESULT_OK, new Intent(ArticleWebViewActivity.PINTERESTLOGGEDIN));
		assertEquals(page, shadowOf(webView(pin)).getLastLoadedUrl());
		shadowOf(webView(pin)).getWebViewClient().onPageFinished(webView(pin), page);
		assertEquals(PinMarkletActivity.PINMARKLETSCRIPT, shadowOf(webView(pin)).getLastLoadedUrl());

		// With a stored session no login opens and the page loads at once; the pin script then
		// follows any finished page, even another address.
		misc.edit().putString(ArticleWebViewActivity.PINTERESTCOOKIE, "abc").commit();
		shadowOf(app).clearNextStartedActivities();
		pin = Robolectric.buildActivity(PinMarkletActivity.class, share).setup().get();
		assertNull(shadowOf(pin).getNextStartedActivity());
		assertEquals(page, shadowOf(webView(pin)).getLastLoadedUrl());
		shadowOf(webView(pin)).getWebViewClient().onPageFinished(webView(pin), page + "/next");
		assertEquals(PinMarkletActivity.PINMARKLETSCRIPT, shadowOf(webView(pin)).getLastLoadedUrl());

		// Text that is not an address ends with the toast and the activity finishing.
		pin = Robolectric.buildActivity(PinMarkletActivity.class, share.putExtra(Intent.EXTRA_TEXT, "blue bay")).setup().get();
		assertEquals("Unable to pin, invalid URL", ShadowToast.getTextOfLatestToast());
		assertTrue(pin.isFinishing());
	}

	private static GridView list(Activity a, int count) {
		GridView grid = a.findViewById(R.id.gridView1);
		// Lists load after setup, so this polls until Host is quiet and the count matches.
		assertTrue(Host.runUntil(() -> Host.quiet() && grid.getCount() == count, 10000));
		return grid;
	}

	private static long idAt(GridView grid, int position) {
		return ((Article) grid.getItemAtPosition(position)).getArticleId();
	}

	/**
	 * The types as these tests use them: 0 saved, 1 liked, 2 search.
	 */
	private Activity listScreen(int type) {
		return Robolectric.buildActivity(MiscListViewActivity.class, new Intent(app, MiscListViewActivity.class)
				.putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, type)).setup().get();
	}

	/** Saved, liked and searched pins; a pin unsaved in the viewer leaves the saved list. */
	@Test
	public void savedLikedAndSearchLists() throws Exception {
		long[] ids = ViewerTest.IDS;
		// Pin 0 is liked and saved, pin 1 saved only, pin 2 neither.
		ViewerTest.insertPins(app, new int[] { 1, 0, 0 }, new int[] { 1, 1, 0 });
		assertEquals(ids[0], idAt(list(listScreen(1), 1), 0));
		Activity search = listScreen(2);
		((EditText) search.findViewById(R.id.etSearch)).setText("soup");
		search.findViewById(R.id.ibSearch).performClick();
		assertEquals(ids[1], idAt(list(search, 1), 0));

		Activity saved = listScreen(0);
		GridView grid = list(saved, 2);
		assertEquals(ids[0], idAt(grid, 0));
		assertEquals(ids[1], idAt(grid, 1));
		// Opening from the list marks the intent ISFROMMISCLISTVIEW, with the list position as
		// CURRENTARTICLE and the saved flag set.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent open = shadowOf(saved).getNextStartedActivity();
		assertTrue(open.getBooleanExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, false));
		assertEquals(1, open.getIntExtra(RssActivity.CURRENTARTICLE, -1));
		assertEquals(1, open.getIntExtra(RssActivity.ISARTICLESAVED, 0));

		Activity viewer = Robolectric.buildActivity(ArticleViewActivity.class, open).setup().get();
		// Unsaves pin 1; the logo then returns to RssActivity.
		viewer.findViewById(R.id.ibSave).performClick();
		viewer.findViewById(R.id.ibLogo).performClick();
		assertEquals(RssActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// Running the looper lets the saved list reload, leaving only pin 0 and pin 1's isSaved at
		// 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getCount());
		assertEquals(ids[0], idAt(grid, 0));
		assertEquals(0, ViewerTest.column(app, ids[1], "isSaved"));
	}
}
