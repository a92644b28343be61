/*
 * Robolectric tests of ArticleViewActivity, the pager that shows stored pins one page at a time.
 * Each test stores the three pins of channel "popular" with insertPins. It then either taps the
 * main grid, so RssActivity builds the intent that opens the viewer, or builds that intent itself
 * through viewer(). Helpers read back the HTML of the pages the pager holds, single provider
 * columns and the items of the showing popup menu. The @After step fails the test unless Host
 * reports idle within its bound, so no test leaves work pending for the next.
 */
package net.dravedex.android.pinhog3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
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

import pinserver.PinServer;

/** The pin viewer: pins the test stores, opened from the main grid. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	@Before
	public void newProcess() {
		// Runs before every test; each test then inserts its own pins and preferences.
		Host.newProcess();
	}

	/** Ids of pins the web replacement knows (its large images are fetched by Set Wallpaper). */
	static final long[] IDS = { 1000000020L, 1000000019L, 1000000018L };
	/**
	 * Parallel to IDS: index i names one pin in both arrays, and page() finds a pin's page by
	 * searching for TITLES[i].
	 */
	static final String[] TITLES = { "Cozy reading nook", "Tomato soup with basil", "Blue bay beach" };
	/**
	 * Every pin's url column; the Web button and a long press on Share both work from this
	 * address.
	 */
	static final String SOURCE = "http://www.example-interiors.com/reading-nook";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stores the pins of channel "popular" (the first channel) with their image files. */
	static void insertPins(Context c, int[] liked, int[] saved) throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			ContentValues v = new ContentValues();
			v.put("articleId", IDS[i]);
			v.put("feedName", "pinner" + i);
			v.put("title", TITLES[i]);
			v.put("summary", "board" + i);
			v.put("pubDate", "board" + i);
			v.put("description", "<p><B>&hearts; " + (10 + i) + " likes &otimes; " + i + " repins</B></p>note" + i);
			v.put("imglink", "http://i.pinimg.com/236x/" + IDS[i] + ".jpg");
			v.put("url", SOURCE);
			v.put("hasImage", 1);
			// The values derive from i so tests can check them: pin 1 gets pinner1, board1, "11
			// likes", "1 repins", note1 and pubTime 2999. pubTime falls as i grows, matching the
			// tests' expectation that grid position i holds IDS[i].
			v.put("pubTime", 3000 - i);
			v.put("channelName", "popular");
			v.put("isRead", 0);
			// liked and saved are indexed like IDS and need at least three entries, each 0 or 1.
			v.put("isLiked", liked[i]);
			v.put("isSaved", saved[i]);
			v.put("dndTime", 0);
			c.getContentResolver().insert(RSSReaderProvider.CONTENT_URI, v);
			// Writes a 40x30 JPEG named after the pin id into the storage directory; the offline
			// test expects the page to point at this file.
			try (FileOutputStream out = new FileOutputStream(new File(Utilities.getStorageDir(c, false), IDS[i] + ".jpg"))) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}

	/**
	 * Looks a pin up by articleId and reads one column of its first row as an int; the assertion
	 * fails the test if the provider has no such row.
	 */
	static int column(Context c, long id, String name) {
		try (Cursor cc = c.getContentResolver().query(RSSReaderProvider.CONTENT_URI, null, "articleId = ?", new String[] { String.valueOf(id) }, null)) {
			assertTrue(cc.moveToFirst());
			return cc.getInt(cc.getColumnIndex(name));
		}
	}

	@After
	public void settle() {
		assertTrue(Host.runUntilIdle(60000));
	}

	/** The main screen with the stored pins in its grid; the host leaves its refresh unrun. */
	private RssActivity mainScreen() {
		RssActivity main = Robolectric.buildActivity(RssActivity.class).setup().get();
		// Clears Robolectric's record of started services, so a later getNextStartedService sees
		// only services the test itself triggers.
		shadowOf(app).clearStartedServices();
		GridView grid = main.findViewById(R.id.gridView1);
		// Setup returns before the grid is filled, so this polls until all three pins are listed
		// and Host is quiet.
		assertTrue(Host.runUntil(() -> grid.getCount() == IDS.length && Host.quiet(), 20000));
		return main;
	}

	private static Intent tap(RssActivity main, int position) {
		GridView grid = main.findViewById(R.id.gridView1);
		// The position doubles as the item id. RssActivity answers with startActivityForResult,
		// which Robolectric records but does not launch, so the intent is returned for the test to
		// start the viewer itself.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ArticleViewActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/** The viewer as RssActivity opens it on a pin. */
	private ArticleViewActivity viewer(int position) {
		// Carries the same extras that tap() checks RssActivity sends: all IDS, the start index,
		// and liked and saved flags of 0.
		Intent open = new Intent(app, ArticleViewActivity.class).putExtra(RssActivity.LOADEDARTICLES, IDS)
				.putExtra(RssActivity.CURRENTARTICLE, position).putExtra(RssActivity.ISARTICLELIKED, 0)
				.putExtra(RssActivity.ISARTICLESAVED, 0);
		return Robolectric.buildActivity(ArticleViewActivity.class, open).setup().get();
	}

	/** The HTML of each page the pager holds. */
	static List<String> pages(Activity viewer) {
		// The pager holds a WebView only for the pages it has built, so the list covers the
		// current page and its built neighbours, not every pin.
		ViewGroup pager = viewer.findViewById(R.id.webViewPager);
		List<String> html = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++)
			html.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data);
		return html;
	}

	static String page(Activity viewer, int pin) {
		// Throws if the pin's page is not among those currently built, which is why tests move the
		// pager to a pin before reading its page.
		for (String html : pages(viewer))
			if (html.contains(TITLES[pin]))
				return html;
		throw new AssertionError("no page for pin " + pin);
	}

	private static Intent nextStarted(Activity a) {
		// A one-element array lets the lambda keep the intent it polled, since a lambda cannot
		// assign a local.
		Intent[] next = new Intent[1];
		assertTrue(Host.runUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 20000));
		return next[0];
	}

	/** The items of the popup menu that shows. */
	private static ViewGroup menu() {
		// Takes the latest popup window the application shadow recorded and requires it to be
		// showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ViewGroup) popup.getContentView();
	}

	private static TextView menuItem(String title) {
		// Calls menu() on every step, which re-asserts that the popup is still showing; titles
		// must match exactly.
		for (int i = 0; i < menu().getChildCount(); i++)
			if (((TextView) menu().getChildAt(i)).getText().toString().equals(title))
				return (TextView) menu().getChildAt(i);
		throw new AssertionError("no menu item " + title);
	}

	private static String[] menuTitles() {
		String[] titles = new String[menu().getChildCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((TextView) menu().getChildAt(i)).getText().toString();
		return titles;
	}

	/** A tap on a grid pin opens the viewer; each page shows its row; 5 s on a pin marks it read. */
	@Test
	public void openPinPagesThroughPinsAndMarksRead() throws Exception {
		// Arrays of zeros: no pin starts liked or saved.
		insertPins(app, new int[3], new int[3]);
		ContentValues title = new ContentValues();
		// An ampersand and a less-than sign in the title test escaping; the check after the loop
		// expects "&amp;" and "&lt;" in the page.
		title.put("title", TITLES[2] + " & more <3");
		app.getContentResolver().update(RSSReaderProvider.CONTENT_URI, title, "articleId = ?", new String[] { String.valueOf(IDS[2]) });
		Intent open = tap(mainScreen(), 1);
		assertArrayEquals(IDS, open.getLongArrayExtra(RssActivity.LOADEDARTICLES));
		assertEquals(1, open.getIntExtra(RssActivity.CURRENTARTICLE, -1));
		assertTrue(open.hasExtra(RssActivity.ISARTICLELIKED) && open.hasExtra(RssActivity.ISARTICLESAVED));

		ArticleViewActivity viewer = Robolectric.buildActivity(ArticleViewActivity.class, open).setup().get();
		ViewPager pager = viewer.findViewById(R.id.webViewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		for (int i = 0; i < 3; i++) {
			// Moving to each pin makes the pager build its page before page() searches for it. The
			// "&otimes;" entity of the description is expected as the character U+2297, and the
			// 236x image link as its /736x/ form.
			pager.setCurrentItem(i);
			String html = page(viewer, i);
			for (String part : new String[] { "pinner" + i, "board" + i, "/736x/" + IDS[i] + ".jpg",
					(10 + i) + " likes \u2297 " + i + " repins", "note" + i, "press to like, repin or comment" })
				assertTrue(part + " in " + html, html.contains(part));
		}
		assertTrue("the pin's text is shown as text", page(viewer, 2).contains(TITLES[2] + " &amp; more &lt;3"));
		// 5 s on the last pin marks it read, 4 s on the middle one does not
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Leaving the viewer writes isRead and sets a result listing only the pins that were
		// marked read.
		viewer.onBackPressed();
		assertEquals(1, column(app, IDS[2], "isRead"));
		assertEquals(0, column(app, IDS[1], "isRead"));
		assertArrayEquals(new long[] { IDS[2] }, shadowOf(viewer).getResultIntent().getLongArrayExtra(ArticleViewActivity.READARTICLES));
	}

	/** Like and save (refused at 500 saved pins), unlike and unsave go into the buttons, the provider and the grid. */
	@Test
	public void likeAndSaveReachProviderAndGrid() throws Exception {
		// Pin 0 starts neither liked nor saved, pin 1 saved only, pin 2 liked and saved.
		insertPins(app, new int[] { 0, 0, 1 }, new int[] { 0, 1, 1 });
		// Presets the saved count to 500, so the first save is refused.
		app.getSharedPreferences("MISCSAVEDPREFS", 0).edit().putInt(ArticleViewActivity.NUMSAVEDARTICLES, 500).commit();
		RssActivity main = mainScreen();
		Intent open = tap(main, 0);
		ArticleViewActivity viewer = Robolectric.buildActivity(ArticleViewActivity.class, open).setup().get();
		ViewPager pager = viewer.findViewById(R.id.webViewPager);
		View like = viewer.findViewById(R.id.ibLike), save = viewer.findViewById(R.id.ibSave);

		// With 500 already saved, saving pin 0 only shows the toast; then liking pin 0 succeeds.
		save.performClick();
		assertEquals("Number of saved pins exceed limit, please unsave some pins first", ShadowToast.getTextOfLatestToast());
		like.performClick();
		pager.setCurrentItem(1);
		save.performClick(); // unsaves: 499
		pager.setCurrentItem(2);
		// On pin 2 these clicks flip its state from liked and saved to neither.
		like.performClick();
		save.performClick(); // unsaves: 498
		pager.setCurrentItem(0); // two pages away: the pager builds pin 2's page again on the way back
		save.performClick(); // now allowed: 499
		pager.setCurrentItem(2);
		// The buttons show the current page's state: no background while pin 2 is neither liked
		// nor saved, a background once pin 0 is both.
		assertNull(like.getBackground());
		assertNull(save.getBackground());
		pager.setCurrentItem(0);
		assertNotNull(like.getBackground());
		assertNotNull(save.getBackground());
		viewer.onBackPressed();

		assertEquals(1, column(app, IDS[0], "isLiked"));
		assertEquals(1, column(app, IDS[0], "isSaved"));
		assertEquals(0, column(app, IDS[1], "isSaved"));
		assertEquals(0, column(app, IDS[2], "isLiked"));
		assertEquals(0, column(app, IDS[2], "isSaved"));
		// 500, then 499 and 498 for the two unsaves, then 499 for pin 0's save.
		assertEquals(499, app.getSharedPreferences("MISCSAVEDPREFS", 0).getInt(ArticleViewActivity.NUMSAVEDARTICLES, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// Delivers the viewer's result to the main screen as if it returned, which must update the
		// Article objects in the grid.
		shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		GridView grid = main.findViewById(R.id.gridView1);
		Article first = (Article) grid.getItemAtPosition(0), second = (Article) grid.getItemAtPosition(1),
				third = (Article) grid.getItemAtPosition(2);
		assertEquals(1, first.getIsLiked());
		assertEquals(1, first.getIsSaved());
		assertEquals(0, second.getIsSaved());
		assertEquals(0, third.getIsLiked());
		assertEquals(0, third.getIsSaved());
	}

	/** Share sends the title and the pin page's short link, a long press the source's. */
	@Test
	public void shareSendsShortLinks() throws Exception {
		PinServer.start();
		insertPins(app, new int[3], new int[3]);
		ArticleViewActivity viewer = viewer(0);
		// The share intent is wrapped in an ACTION_CHOOSER intent whose EXTRA_INTENT is the
		// ACTION_SEND.
		viewer.findViewById(R.id.ibShare).performClick();
		Intent chooser = nextStarted(viewer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String pinLink = ArticleViewActivity.CreateUrl("http://m.pinterest.com/pin/" + IDS[0] + "/");
		assertTrue(pinLink.startsWith("http://tinyurl.com/"));
		// The text must begin with the title, a newline, the pin page's short link and another
		// newline.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(TITLES[0] + "\n" + pinLink + "\n"));

		// Lets the first share's work finish before the long press, so nextStarted returns the
		// second chooser and not the first.
		assertTrue(Host.runUntilIdle(60000));
		viewer.findViewById(R.id.ibShare).performLongClick();
		send = nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
		String sourceLink = ArticleViewActivity.CreateUrl(SOURCE);
		// The two short links must differ, proving the long press shortens SOURCE and not the pin
		// page.
		assertNotEquals(pinLink, sourceLink);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(TITLES[0] + "\n" + sourceLink + "\n"));
	}

	/** Facebook, Twitter, Goggles and Web. */
	@Test
	public void facebookTwitterGogglesAndWeb() throws Exception {
		insertPins(app, new int[3], new int[3]);
		String fbKey = app.getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN);
		// Marks the session as logged in, so the click below must store false; the read defaults
		// to true so a missing key would fail it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(fbKey, true).commit();
		ArticleViewActivity viewer = viewer(0);

		viewer.findViewById(R.id.ibFbShare).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(fbKey, true));

		viewer.findViewById(R.id.ibOverFlow).performClick();
		menuItem("Twitter").performClick();
		// The Twitter toast can arrive after later work, so the test polls for it; the Goggles
		// toast is expected at once.
		assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Twitter App is not installed on your device!"), 10000));
		viewer.findViewById(R.id.ibOverFlow).performClick();
		menuItem("Google Goggles").performClick();
		assertEquals("Google Goggles is not installed on your device!", ShadowToast.getTextOfLatestToast());

		viewer.findViewById(R.id.ibWeb).performClick();
		Intent web = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(SOURCE, web.getDataString());
	}

	/** Offline shows the stored image, Set Wallpaper sets the large image, the page's button opens the pin page. */
	@Test
	public void offlineWallpaperAndPageButton() throws Exception {
		PinServer.start();
		insertPins(app, new int[3], new int[3]);
		ArticleViewActivity viewer = viewer(0);

		// Offline mode reloads the page with the stored image's file URL and saves OFFLINEMODE as
		// true.
		viewer.findViewById(R.id.ibOffline).performClick();
		String stored = "file://" + Utilities.getStorageDir(app, false) + "/" + IDS[0] + ".jpg";
		assertTrue(Host.runUntil(() -> page(viewer, 0).contains(stored), 5000));
		assertTrue(app.getSharedPreferences("MISCSAVEDPREFS", 0).getBoolean(ArticleViewActivity.OFFLINEMODE, false));

		viewer.findViewById(R.id.ibOverFlow).performClick();
		menuItem("Set Wallpaper").performClick();
		assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Setting wallpaper completed"), 20000));
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
		// Width 736 shows the wallpaper came from the large image, not the 40x30 stored file.
		assertEquals(736, wallpaper.getWidth());

		ViewGroup pager = viewer.findViewById(R.id.webViewPager);
		WebView webView = (WebView) pager.getChildAt(0);
		// The page's button is a JavaScript interface registered as "browrsMode"; the test holds
		// it as Object, so performClick is called through reflection.
		Object button = shadowOf(webView).getJavascriptInterface("browsrMode");
		button.getClass().getMethod("performClick").invoke(button);
		IntentForResult pinPage = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(ArticleWebViewActivity.class.getName(), pinPage.intent.getComponent().getClassName());
		assertEquals("http://m.pinterest.com/pin/" + IDS[0] + "/", pinPage.intent.getStringExtra(ArticleViewActivity.ARTICLEURL));
	}

	/** The overflow button and the menu key open one menu; the web screen has its own. */
	@Test
	public void overflowMenus() throws Exception {
		insertPins(app, new int[3], new int[3]);
		ArticleViewActivity viewer = viewer(0);
		// The nine items the viewer's menu must list, in this order.
		String[] items = { "Twitter", "Set Wallpaper", "Google Goggles", "Show Saved", "Show Liked", "Search",
				"Channels", "Preferences", "Info/Help" };
		viewer.findViewById(R.id.ibOverFlow).performClick();
		assertArrayEquals(items, menuTitles());
		menuItem("Show Liked").performClick();
		Intent liked = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MiscListViewActivity.class.getName(), liked.getComponent().getClassName());
		// The liked list opens as MISCLISTVIEWTYPE 1.
		assertEquals(1, liked.getIntExtra(MiscListViewActivity.MISCLISTVIEWTYPE, -1));
		// The menu key on key-up shows the same popup as the overflow button.
		viewer.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertArrayEquals(items, menuTitles());

		// The web screen has its own, shorter menu of three items.
		Activity web = Robolectric.buildActivity(ArticleWebViewActivity.class, new Intent(app, ArticleWebViewActivity.class)
				.putExtra(ArticleViewActivity.ARTICLEURL, "http://m.pinterest.com/pin/1/")
				.putExtra(ArticleViewActivity.SOURCENAME, "pinner0")).setup().get();
		web.findViewById(R.id.ibOverFlow).performClick();
		assertArrayEquals(new String[] { "Channels", "Preferences", "Info/Help" }, menuTitles());
		menuItem("Preferences").performClick();
		assertEquals(Preferences.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}
}
