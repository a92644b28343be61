/*
 * Exercises RssActivity end to end under Robolectric. Each test clears the app's static flags with
 * Host.newProcess, starts PinServer, launches the activity from the package's launch intent, and
 * uses Host to start queued services and run the looper until the app is quiet. Helpers seed state
 * through shared preferences, the channel files and the content provider. Results are checked
 * through provider counts, the bar's enabled flags and colors, and the intents the shadow
 * application recorded. tearDown waits for idle so that no task of one test runs into the next.
 */
package net.dravedex.android.pinhog3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import com.google.zxing.integration.android.IntentIntegrator;

import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pinserver.PinServer;

/** The main screen's jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Text color of the selected channel name; every other name is light gray.
	 */
	private static final int SELECTED = Color.parseColor("#FFE7BA");
	private Application app;
	/**
	 * Controller of the latest launch, kept so a test can pause it before launching again.
	 */
	private ActivityController<RssActivity> last;

	@Before
	public void setUp() {
		Host.newProcess();
		PinServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Fails the test if background work does not settle within 60 s.
		idle();
	}

	private static void idle() {
		assertTrue(Host.runUntilIdle(60000));
	}

	private RssActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(RssActivity.class.getName(), launch.getComponent().getClassName());
		// setup takes the activity to resumed; the refresh service it asks for is only queued
		// until Host starts it.
		last = Robolectric.buildActivity(RssActivity.class, launch).setup();
		return last.get();
	}

	private void prefs(String name, String key, long value) {
		app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

	private void channels(String names, String types) throws Exception {
		File dir = Utilities.getStorageDir(app, true);
		// Line i of types belongs to line i of names, one entry per line.
		try (FileWriter w = new FileWriter(new File(dir, "currentchannels.txt"))) { w.write(names); }
		try (FileWriter w = new FileWriter(new File(dir, "currchanneltype.txt"))) { w.write(types); }
	}

	private int count(String where, String... args) {
		try (Cursor c = app.getContentResolver().query(RSSReaderProvider.CONTENT_URI, null, where, args, null)) {
			return c.getCount();
		}
	}

	/**
	 * Every inserted pin has hasImage set and dndTime equal to pubTime; pubTime decides which pins
	 * count as newest.
	 */
	private void insert(long articleId, String channel, long pubTime, int isRead, int isSaved) {
		ContentValues v = new ContentValues();
		v.put("articleId", articleId);
		v.put("feedName", "tester");
		v.put("title", "pin " + articleId);
		v.put("imglink", "http://i.pinimg.com/236x/" + articleId + ".jpg");
		v.put("url", "http://www.example.com/");
		v.put("hasImage", 1);
		v.put("pubTime", pubTime);
		v.put("channelName", channel);
		v.put("isRead", isRead);
		v.put("isLiked", 0);
		v.put("isSaved", isSaved);
		v.put("dndTime", pubTime);
		app.getContentResolver().insert(RSSReaderProvider.CONTENT_URI, v);
	}

	/** The grid holds only pins of this channel; returns how many. */
	private int gridOf(Activity activity, String channel) {
		GridView grid = activity.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getCount(); i++) {
			Article pin = (Article) grid.getItemAtPosition(i);
			// Each item must match exactly one image row of this channel, so a pin from another
			// channel or without an image fails.
			assertEquals(1, count("articleId = ? AND channelName = ? AND hasImage = ?", String.valueOf(pin.getArticleId()), channel, "1"));
		}
		return grid.getCount();
	}

	private void assertSelected(Activity activity, int pos) {
		LinearLayout bar = activity.findViewById(R.id.llChannelList);
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView name = (TextView) bar.getChildAt(i);
			assertEquals(i != pos, name.isEnabled());
			assertEquals(i == pos ? SELECTED : Color.LTGRAY, name.getCurrentTextColor());
		}
	}

	private String nextRefresh() {
		// peek leaves the intent queued, so Host still starts that refresh later; the channel
		// rides in the CHANNELNAME extra.
		Intent service = shadowOf(app).peekNextStartedService();
		assertNotNull(service);
		assertEquals(RSSReaderService.class.getName(), service.getComponent().getClassName());
		return service.getStringExtra(RssActivity.CHANNELNAME);
	}

	private List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<>();
		Intent next;
		// Drains the queue, so a later getNextStartedActivity sees only newer starts; tests call
		// this to discard earlier ones.
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			started.add(next);
		return started;
	}

	private Intent started(Class<?> cls) {
		// Drains every start, so starts of other classes are discarded too.
		for (Intent intent : startedActivities())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		return null;
	}

	@Test
	public void startAndBrowse() {
		RssActivity activity = launch();
		LinearLayout bar = activity.findViewById(R.id.llChannelList);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++)
			names.add(((TextView) bar.getChildAt(i)).getText().toString());
		// With no channel files the four defaults show, and the first one, popular, is selected.
		assertEquals(Arrays.asList("popular", "Home Decor", "Food Drink", "Travel"), names);
		assertSelected(activity, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyListview).getVisibility());
		// No camera feature is set here, and the button stays hidden; scan sets one up and sees
		// it.
		assertEquals(View.GONE, activity.findViewById(R.id.ibScan).getVisibility());
		// Before any service runs, the launch has already queued a refresh for the selected
		// channel.
		assertEquals("popular", nextRefresh());

		idle();
		File images = Utilities.getStorageDir(app, false);
		try (Cursor c = app.getContentResolver().query(RSSReaderProvider.CONTENT_URI, null, "channelName = ?", new String[] { "popular" }, null)) {
			// After the refresh, each of the 20 popular rows has an image flag and a file named by
			// its article id.
			assertEquals(20, c.getCount());
			while (c.moveToNext()) {
				assertEquals(1, c.getInt(RSSReaderProvider.HASIMAGE_COLUMN));
				assertTrue(new File(images, c.getLong(RSSReaderProvider.ARTICLEID_COLUMN) + ".jpg").exists());
			}
		}
		assertEquals(20, gridOf(activity, "popular"));
		assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyListview).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbDownload).getVisibility());
	}

	@Test
	public void changeChannelByTapAndFling() {
		RssActivity activity = launch();
		idle();
		LinearLayout bar = activity.findViewById(R.id.llChannelList);
		// A tap selects at once and queues that channel's refresh.
		bar.getChildAt(1).performClick();
		assertSelected(activity, 1);
		assertEquals("Home Decor", nextRefresh());
		idle();
		assertTrue(gridOf(activity, "Home Decor") > 0);

		GridView grid = activity.findViewById(R.id.gridView1);
		long t = SystemClock.uptimeMillis();
		// A 300 px leftward drag in 40 ms flings to the next channel: the selection moves from
		// index 1 to index 2.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
		assertSelected(activity, 2);
		// The refresh after a fling is queued only once the looper's clock advances, here by 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Food Drink", nextRefresh());
		idle();
		assertTrue(gridOf(activity, "Food Drink") > 0);
		last.pause();
		// After the old activity is paused, a new launch comes back with index 2 still selected.
		assertSelected(launch(), 2);
	}

	@Test
	public void switchDuringRefreshWaitsForItsEnd() throws Exception {
		// The hosts file standing in for DNS is read through an interruptible channel: a lookup in
		// the refresh that the switch interrupts would be cached as unknown for 10 s. Resolved here
		// first, the names stay cached.
		InetAddress.getAllByName("m.pinterest.com");
		InetAddress.getAllByName("i.pinimg.com");
		RssActivity activity = launch();
		// Polls for up to 500 steps of 10 ms, idling the looper each time so the first load's
		// result is delivered.
		for (int i = 0; i < 500 && (RssActivity.isLoading || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0); i++) {
			Thread.sleep(10); // the first load ends before the host starts the refresh
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly the launch's refresh starts; the looper is then left alone while it runs.
		assertEquals(1, Host.startRequestedServices());
		for (int i = 0; i < 500 && !RSSReaderService.isRefreshing; i++)
			Thread.sleep(10); // the looper waits, so the refresh stays on until it ends there
		assertTrue(RSSReaderService.isRefreshing);
		((LinearLayout) activity.findViewById(R.id.llChannelList)).getChildAt(3).performClick();
		assertSelected(activity, 3);
		// While a refresh runs, a switch queues no new one and broadcasts CANCELREFRESH instead.
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals("CANCELREFRESH", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		idle();
		// A recorded refresh time for Travel shows its refresh ran once the cancelled one ended.
		assertTrue(app.getSharedPreferences(RssActivity.CHNLREFRESHTIME, Context.MODE_PRIVATE).contains("Travel"));
		assertTrue(gridOf(activity, "Travel") > 0);
	}

	@Test
	public void channelRefreshedWithinAnHourIsNotFetchedAgain() {
		// 59 minutes ago is within the hour and 61 is not, so only Travel is fetched when
		// selected.
		prefs(RssActivity.CHNLREFRESHTIME, "Home Decor", System.currentTimeMillis() - 59 * 60 * 1000);
		prefs(RssActivity.CHNLREFRESHTIME, "Travel", System.currentTimeMillis() - 61 * 60 * 1000);
		RssActivity activity = launch();
		idle();
		LinearLayout bar = activity.findViewById(R.id.llChannelList);
		bar.getChildAt(1).performClick();
		assertNull(shadowOf(app).peekNextStartedService());
		idle();
		bar.getChildAt(3).performClick();
		assertEquals("Travel", nextRefresh());
	}

	@Test
	public void unviewedAndAll() {
		long now = System.currentTimeMillis();
		// Two read pins and one unread pin in popular, with pubTimes after now.
		insert(1, "popular", now + 100000, 1, 0);
		insert(2, "popular", now + 100001, 1, 0);
		insert(3, "popular", now + 100002, 0, 0);
		RssActivity activity = launch();
		idle();
		ImageButton ibRead = activity.findViewById(R.id.ibRead);
		GridView grid = activity.findViewById(R.id.gridView1);
		ibRead.performClick();
		assertEquals("showing unviewd pins", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_menu_agenda, shadowOf(ibRead.getDrawable()).getCreatedFromResId());
		idle();
		// The grid count must equal the number of image rows with isRead 0.
		assertEquals(count("channelName = ? AND hasImage = ? AND isRead = ?", "popular", "1", "0"), grid.getCount());
		for (int i = 0; i < grid.getCount(); i++)
			assertEquals(0, ((Article) grid.getItemAtPosition(i)).getIsRead());
		ibRead.performClick();
		assertEquals("showing all pins", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_menu_mark, shadowOf(ibRead.getDrawable()).getCreatedFromResId());
		idle();
		assertEquals(count("channelName = ? AND hasImage = ?", "popular", "1"), grid.getCount());
	}

	@Test
	public void refreshAndHomeFeedWithoutSession() throws Exception {
		// home feed first, with type 0, and no session stored.
		channels("home feed\npopular\n", "0\n0\n");
		RssActivity activity = launch();
		idle();
		// Without a session the launch opens the login web view, and no home feed rows are stored.
		Intent login = started(ArticleWebViewActivity.class);
		assertNotNull(login);
		assertEquals("https://m.pinterest.com/login/", login.getStringExtra("ARTICLEURL"));
		assertEquals(0, count("channelName = ?", "home feed"));
		// Refresh still queues the selected channel, even without a session.
		activity.findViewById(R.id.ibRefresh).performClick();
		assertEquals("home feed", nextRefresh());
	}

	@Test
	public void logoAndNameToggleChannelBar() {
		RssActivity activity = launch();
		View bar = activity.findViewById(R.id.hsvChannelList);
		// The logo and the app name both toggle the same bar.
		activity.findViewById(R.id.ibLogo).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		activity.findViewById(R.id.ibLogo).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		activity.findViewById(R.id.tvAppName).performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void rateThenSharePrompt() {
		// Rating not yet done, and last shown 8 days ago, so the launch shows the rate dialog.
		app.getSharedPreferences(RssActivity.MISCSAVEDPREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(RssActivity.ISFIRSTWITHRATING, false).commit();
		prefs(RssActivity.MISCSAVEDPREFS, RssActivity.RATINGSHOWNTIME, System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		launch();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertEquals("Please Rate Us!", ((TextView) rate.findViewById(R.id.tvAppName)).getText());
		// Discards the launch's starts so the next start read is the store intent.
		startedActivities();
		rate.findViewById(R.id.bPostitive).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://"));
		assertFalse(rate.isShowing());

		// Backdating the shown time again lets a second launch prompt; after a positive rating it
		// is the share dialog.
		prefs(RssActivity.MISCSAVEDPREFS, RssActivity.RATINGSHOWNTIME, System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		launch();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share != rate && share.isShowing());
		assertEquals("Share Now", ((TextView) share.findViewById(R.id.bPostitive)).getText());
		assertEquals("Never", ((TextView) share.findViewById(R.id.bNegative)).getText());
		assertEquals("Later", ((TextView) share.findViewById(R.id.bNeutral)).getText());
		share.findViewById(R.id.bNeutral).performClick();
		assertFalse(share.isShowing());
	}

	@Test
	public void firstRun() {
		String freq = app.getString(R.string.PREF_UPDATE_FREQ);
		// A stored frequency of 3 becomes 6 on the first run, while a later 12 survives, so only
		// the first run rewrites it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(freq, "3").commit();
		launch();
		assertNotNull(started(HelpViewActivity.class));
		// The first run opens help and creates .nomedia in the image directory.
		assertTrue(new File(Utilities.getStorageDir(app, false), ".nomedia").exists());
		assertEquals("6", PreferenceManager.getDefaultSharedPreferences(app).getString(freq, null));
		idle();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(freq, "12").commit();
		launch();
		assertNull(started(HelpViewActivity.class));
		assertEquals("12", PreferenceManager.getDefaultSharedPreferences(app).getString(freq, null));
	}

	@Test
	public void overflowMenu() {
		RssActivity activity = launch();
		activity.findViewById(R.id.ibOverFlow).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup items = (ViewGroup) popup.getContentView();
		// Discards the launch's starts; each item must then start exactly one activity, read right
		// after its click.
		startedActivities();
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) {
			items.getChildAt(i).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			// Each entry is the label, >, the short class name and MISCLISTVIEWTYPE, with -1 when
			// the extra is absent, e.g. Show Liked>.MiscListViewActivity1.
			opened.add(((TextView) items.getChildAt(i)).getText() + ">" + next.getComponent().getShortClassName()
					+ next.getIntExtra("MISCLISTVIEWTYPE", -1));
		}
		assertEquals(Arrays.asList("Show Saved>.MiscListViewActivity0", "Show Liked>.MiscListViewActivity1",
				"Search>.MiscListViewActivity2", "Channels>.ChannelListActivity-1", "Preferences>.Preferences-1",
				"Info/Help>.InformationActivity-1"), opened);
		assertFalse(popup.isShowing());
		// The menu key returns true and opens a new popup.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertTrue(shadowOf(app).getLatestPopupWindow() != popup && shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void scan() {
		// A camera feature plus an activity for the scan action with the default category make the
		// scan button show.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		RssActivity activity = launch();
		View ibScan = activity.findViewById(R.id.ibScan);
		assertEquals(View.VISIBLE, ibScan.getVisibility());
		// A URL result goes to PinMarkletActivity as EXTRA_TEXT; plain text goes to
		// ScanResultSearchActivity as SCANRESULTSTRING.
		String[][] cases = { { "http://www.example.com/page", PinMarkletActivity.class.getName(), Intent.EXTRA_TEXT },
				{ "blue lamp", ScanResultSearchActivity.class.getName(), "SCANRESULTSTRING" } };
		for (String[] c : cases) {
			startedActivities();
			ibScan.performClick();
			Intent scan = shadowOf(app).getNextStartedActivity();
			assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
			// The scan is started for a result with the integrator's request code, and
			// receiveResult feeds back SCAN_RESULT.
			assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
			shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", c[0]));
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(c[1], opened.getComponent().getClassName());
			assertEquals(c[0], opened.getStringExtra(c[2]));
		}

		// the web search runs off the main thread; its hits fill the list, and a tap pins one
		List<Runnable> search = new ArrayList<Runnable>();
		// Capturing the executor holds the search task so the list can be seen empty first; the
		// executor is restored right after setup.
		ShadowPausedAsyncTask.overrideExecutor(search::add);
		Activity results = Robolectric.buildActivity(ScanResultSearchActivity.class,
				new Intent(app, ScanResultSearchActivity.class).putExtra(ScanResultSearchActivity.SCANRESULTSTRING, "blue bay")).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListView list = results.findViewById(R.id.listView2);
		assertEquals(0, list.getCount());
		// Runs the task on this thread; idling the looper then delivers its hits to the list.
		search.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("http://www.example-travel.com/blue-bay", shadowOf(results).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void loadKeepsNewest300UnsavedPins() throws Exception {
		channels("no such pins\n", "1\n");
		for (int i = 0; i < 500; i++)
			insert(1000 + i, "no such pins", 1000000 + i, 0, 0);
		for (int i = 0; i < 3; i++)
			insert(i, "no such pins", i, 0, 1);
		File images = Utilities.getStorageDir(app, false);
		new File(images, "1100.jpg").createNewFile();
		new File(images, "1300.jpg").createNewFile();
		launch();
		idle();
		assertEquals(350, count("channelName = ? AND isSaved = ?", "no such pins", "0"));
		// Of the 350 unsaved rows left, 300 have a pubTime of at least 1000200, that of seeded id
		// 1200; saved rows are all kept.
		assertEquals(300, count("channelName = ? AND isSaved = ? AND pubTime >= ?", "no such pins", "0", "1000200"));
		assertEquals(3, count("channelName = ? AND isSaved = ?", "no such pins", "1"));
		// The file of id 1100 goes and that of 1300 stays: ids 1200 to 1499 are the newest 300
		// seeded, and 1100 is not among them.
		assertFalse(new File(images, "1100.jpg").exists());
		assertTrue(new File(images, "1300.jpg").exists());
	}
}
