/*
 * Checks the settings side of the app under Robolectric: the channel list and the files it writes,
 * the country lookup, the preference screen's keys, defaults and side effects, the information and
 * help screens, and both layout families. Each test starts with Host.newProcess and ends by
 * running Host until idle, so background work does not reach the next test. Helpers open
 * activities through setup with explicit intents, read and write channel files in the storage
 * directory, and populate a shadow ListView before reaching its rows.
 */
package net.dravedex.android.pinhog3;

import static net.dravedex.android.pinhog3.ChannelListActivity.*;
import static net.dravedex.android.pinhog3.R.string.*;
import static net.dravedex.android.pinhog3.provider.RSSReaderProvider.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.preference.*;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import net.dravedex.android.pinhog3.service.RSSReaderService;
import net.dravedex.android.pinhog3.util.Utilities;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import pinserver.PinServer;

/** Settings and information screens: channels, preferences, information, help and large scaling. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void newProcess() {
		Host.newProcess();
	}

	@After
	public void settle() {
		assertTrue(Host.runUntilIdle(60000));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static Intent to(Class<?> cls) {
		return new Intent(app(), cls);
	}

	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, to(cls)).setup().get();
	}

	private static void idle() {
		assertTrue(Host.runUntilIdle(60000));
	}

	private static String read(String name) throws Exception {
		return Files.readString(Utilities.getStorageDir(app(), true).toPath().resolve(name));
	}

	private static void write(String name, String text) throws Exception {
		Files.writeString(Utilities.getStorageDir(app(), true).toPath().resolve(name), text);
	}

	private static View row(ListView list, int i) {
		shadowOf(list).populateItems();
		// Children exist only after populateItems. The child index is the position minus the first
		// visible one, so position 6 is child 6 only while position 0 is shown.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static CheckBox tick(ListView list, int i) {
		return row(list, i).findViewById(R.id.cbChannelSel);
	}

	private static String key(int id) {
		return app().getString(id);
	}

	private static CheckBoxPreference box(Preferences screen, int id) {
		// Preferences are found by the string resource that holds their key.
		return (CheckBoxPreference) screen.findPreference(key(id));
	}

	private static ListPreference choice(Preferences screen, int id) {
		return (ListPreference) screen.findPreference(key(id));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// Channels: ticking and Back save the current channels, and the running main screen's bar follows.
	@Test
	public void channelsTickAndBackRebuildTheBar() throws Exception {
		PinServer.start();
		RssActivity main = open(RssActivity.class);
		idle();
		LinearLayout bar = main.findViewById(R.id.llChannelList);
		assertEquals(4, bar.getChildCount());

		ChannelListActivity channels = open(ChannelListActivity.class);
		ListView list = channels.findViewById(R.id.listView2);
		assertEquals("my state is listed for us", 6, list.getCount());
		assertFalse(tick(list, 0).isChecked());
		assertTrue(tick(list, 4).isChecked());
		// Index 0, home feed, starts unticked and becomes ticked; index 4, Travel, starts ticked
		// and becomes unticked.
		tick(list, 0).performClick(); // home feed
		tick(list, 4).performClick(); // Travel
		channels.onBackPressed();
		assertTrue(channels.isFinishing());
		// Back writes the ticked channels in list order, each line ending in a newline, and a type
		// line of 0 for each built-in.
		assertEquals("home feed\npopular\nHome Decor\nFood Drink\n", read(CURRCHANNELSFILE));
		assertEquals("0\n0\n0\n0\n", read(CURRCHNLTYPEFILE));

		// Idling delivers the change to the running main screen: home feed is now first, and
		// popular stays selected at index 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, bar.getChildCount());
		assertEquals("home feed", ((TextView) bar.getChildAt(0)).getText().toString());
		assertFalse("popular stays the current channel", bar.getChildAt(1).isEnabled());

		// leaving by the logo saves the selection too
		channels = open(ChannelListActivity.class);
		list = channels.findViewById(R.id.listView2);
		tick(list, 0).performClick(); // home feed
		channels.findViewById(R.id.ibLogo).performClick();
		// Unticking home feed and leaving by the logo writes the list without it.
		assertEquals("popular\nHome Decor\nFood Drink\n", read(CURRCHANNELSFILE));
		idle();
	}

	// Channels: Add makes a keyword or user channel; empty and taken names and other characters are refused.
	@Test
	public void addCustomChannelWithItsRules() throws Exception {
		ChannelListActivity channels = open(ChannelListActivity.class);
		ListView list = channels.findViewById(R.id.listView2);
		channels.findViewById(R.id.ibAdd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.etCustomChannelName);
		name.setText("cats-2");
		// The field's filter drops input that has anything but letters, digits and spaces: cats-2
		// leaves it empty.
		assertEquals("only letters, digits and spaces", "", name.getText().toString());
		dialog.findViewById(R.id.bCreate).performClick();
		assertTrue("an empty name does nothing", dialog.isShowing());
		assertEquals(6, list.getCount());

		name.setText("Cats 2");
		((Spinner) dialog.findViewById(R.id.spCustomChannelType)).setSelection(1);
		// Spinner index 1 is stored as type 2; the name is lowercased, so Cats 2 becomes the line
		// cats 2, tab, 2.
		dialog.findViewById(R.id.bCreate).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(7, list.getCount());
		assertTrue(tick(list, 6).isChecked());
		assertEquals("cats 2\t2\n", read(CUSTCHANNELSFILE));
		assertEquals(2, getCurntChnlsType(app(), "cats 2"));

		channels.findViewById(R.id.ibAdd).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etCustomChannelName)).setText(" Popular ");
		dialog.findViewById(R.id.bCreate).performClick();
		// Popular with spaces is trimmed and compared without case, so it clashes with popular and
		// the file is unchanged.
		assertEquals("Channel with this name already exists", toast());
		assertEquals(7, list.getCount());
		assertEquals("cats 2\t2\n", read(CUSTCHANNELSFILE));
	}

	// Channels: a long press removes a custom channel after a confirmation; the overflow's three items.
	@Test
	public void removeCustomChannelAndOverflow() throws Exception {
		// A custom channel cats of type 1, current after popular.
		write(CUSTCHANNELSFILE, "cats\t1\n");
		write(CURRCHANNELSFILE, "popular\ncats\n");
		write(CURRCHNLTYPEFILE, "0\n1\n");
		ChannelListActivity channels = open(ChannelListActivity.class);
		ListView list = channels.findViewById(R.id.listView2);
		// Six built-ins plus cats at index 6, ticked because it is current.
		assertEquals(7, list.getCount());
		assertTrue(tick(list, 6).isChecked());
		row(list, 1).performLongClick();
		// A long press on a built-in opens no dialog.
		assertNull("built-in channels cannot be removed", ShadowDialog.getLatestDialog());
		row(list, 6).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bPostitive).performClick();
		assertEquals(6, list.getCount());
		// Removing cats empties the custom file and drops cats and its type line from the current
		// files.
		assertEquals("", read(CUSTCHANNELSFILE));
		assertEquals("popular\n", read(CURRCHANNELSFILE));
		assertEquals("0\n", read(CURRCHNLTYPEFILE));

		String[] items = { "Remove", "Preferences", "Info/Help" };
		String[] opens = { "Long press on custom channel to remove it", Preferences.class.getName(), InformationActivity.class.getName() };
		for (int i = 0; i < items.length; i++) {
			channels.findViewById(R.id.ibOverFlow).performClick();
			PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
			TextView item = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(i);
			assertEquals(items[i], item.getText().toString());
			item.performClick();
			Intent next = shadowOf(channels).getNextStartedActivity();
			// Remove starts nothing and only shows a hint toast; the other two items start their
			// screens.
			assertEquals(items[i], opens[i], next == null ? toast() : next.getComponent().getClassName());
		}
	}

	private static String country() {
		// Resetting first makes each call recompute from the current preferences.
		Utilities.resetCountryCode();
		Utilities.setCountryCodeAndChannels(app());
		return Utilities.getCountryCodeGoogle();
	}

	// Rule: the country comes from assets/countrychannels.txt; an unknown one falls back to us.
	@Test
	@Config(qualifiers = "de-rDE")
	public void countryFileAndFallback() throws Exception {
		Utilities.resetCountryCode();
		ListView list = open(ChannelListActivity.class).findViewById(R.id.listView2);
		assertEquals("de", Utilities.getCountryCodeGoogle());
		// The locale de-rDE gives the country de and one entry fewer than in the default locale:
		// five.
		assertEquals("no my state outside us", 5, list.getCount());

		prefs().edit().putBoolean(key(PREF_MANUAL_GNEWS_REGIONAL), true)
				.putString(key(PREF_COUNTRY_CODE_ISO), "GB").commit();
		// A hand-chosen ISO code GB maps to uk.
		assertEquals("the region chosen by hand", "uk", country());

		prefs().edit().putString(key(PREF_COUNTRY_CODE_ISO), "JP").commit();
		// JP has no entry, so the country falls back to us.
		assertEquals("unknown", "us", country());
		// Clears the JP result so it does not stay for later lookups.
		Utilities.resetCountryCode();
	}

	// Preferences: every setting the code reads is on the screen with the default the code assumes;
	// image scaling takes effect.
	@Test
	public void preferencesHoldTheDefaultsTheCodeReads() throws Exception {
		Preferences screen = open(Preferences.class);
		// Each pair is a key's string resource and the value the code assumes; the stored value
		// must equal it, showing that the screen wrote its defaults.
		Object[][] defaults = { { PREF_ENABLE_AUTO_UPDATE, true }, { PREF_UPDATE_FREQ, "6" },
				{ PREF_UPDATE_WIFI, true }, { PREF_ENABLE_NOTIFICATIONS, true },
				{ PREF_CLEANUP_FREQ, "1" }, { PREF_IS_PINTEREST_LOGGEDIN, false },
				{ PREF_IS_FACEBOOK_LOGGEDIN, false }, { PREF_IMAGE_SCALING, "1" },
				{ PREF_SCALING_OPTION, "normal" }, { PREF_ENABLE_GRID_LAYOUT, false },
				{ PREF_TTS_PITCH, "1.0" }, { PREF_TTS_SHAKE_INTENSITY, "15" },
				{ PREF_LIKE_FOR_FULLARTICLE, false }, { PREF_ENABLE_LOCKSCREEN_BYPASS, false },
				{ PREF_LSB_SHAKE_INTENSITY, "15" }, { PREF_MANUAL_GNEWS_REGIONAL, false },
				{ PREF_COUNTRY_CODE_ISO, "US" } };
		for (Object[] d : defaults) {
			String key = screen.getString((Integer) d[0]);
			Preference p = screen.findPreference(key);
			assertNotNull(key, p);
			assertEquals(key, d[1], prefs().getAll().get(key));
			// A list default must also be one of the list's entry values.
			if (p instanceof ListPreference)
				assertTrue(key + " default is a choice", ((ListPreference) p).findIndexOfValue((String) d[1]) >= 0);
		}

		File image = new File(app().getFilesDir(), "pin.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(Utilities.getScreenWidth(), 50, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The image is as wide as the screen: scaling 1 decodes it at full width and scaling 2 at
		// half, e.g. 1080 becomes 540.
		int full = Utilities.decodeSampledBitmapFromFile(image).getWidth();
		choice(screen, PREF_IMAGE_SCALING).setValue("2");
		assertEquals(full / 2, Utilities.decodeSampledBitmapFromFile(image).getWidth());
		choice(screen, PREF_IMAGE_SCALING).setValue("1");
	}

	// Preferences: on a large screen, Large scaling restarts the app.
	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void largeScalingRestartsTheApp() {
		Preferences screen = open(Preferences.class);
		ListPreference scaling = choice(screen, PREF_SCALING_OPTION);
		assertTrue(scaling.isEnabled());
		// At 800dp width the large option is enabled; choosing it toasts at once and kills the
		// process only after the looper's clock advances 1 s.
		scaling.setValue("large");
		assertTrue(toast().startsWith("Restarting"));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	// Preferences: the pin-site checkbox logs out and in; the Facebook checkbox meets the sign-in stand-in.
	@Test
	public void preferencesAccounts() {
		SharedPreferences misc = app().getSharedPreferences("MISCSAVEDPREFS", 0);
		// A stored cookie makes the pin-site box show as ticked.
		misc.edit().putString("PINTERESTCOOKIE", "session").commit();
		Preferences screen = open(Preferences.class);
		CheckBoxPreference pin = box(screen, PREF_IS_PINTEREST_LOGGEDIN);
		assertTrue(pin.isChecked());
		// Unticking logs out and sets the cookie back to PINCOOKIEDEFAULT.
		pin.setChecked(false);
		assertEquals("Logged out successfully", toast());
		assertEquals("PINCOOKIEDEFAULT", misc.getString("PINTERESTCOOKIE", null));

		pin.setChecked(true);
		// Ticking opens the login web view for a result; a cancelled result unticks the box again.
		Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ArticleWebViewActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("https://m.pinterest.com/login/", login.getStringExtra("ARTICLEURL"));
		shadowOf(screen).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertFalse("a cancelled login unticks", pin.isChecked());

		CheckBoxPreference fb = box(screen, PREF_IS_FACEBOOK_LOGGEDIN);
		// This box reverts when ticked, and false is what ends up stored.
		fb.setChecked(true);
		assertFalse("the sign-in stand-in refuses", fb.isChecked());
		assertFalse(prefs().getBoolean(key(PREF_IS_FACEBOOK_LOGGEDIN), true));
	}

	private static void assertRefreshAlarm(ShadowAlarmManager alarms, int hours) {
		List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
		// Exactly one alarm: a reschedule replaces the old one instead of adding another.
		assertEquals(1, all.size());
		// The interval is hours times 3,600,000 ms: 6 hours is 21,600,000.
		assertEquals(hours * 3600000L, all.get(0).getIntervalMs());
		// The alarm is identified by the action of its saved intent: the package name plus the
		// suffix as the code spells it.
		assertEquals(app().getPackageName() + ".ACTION_REFRESH_ARTCILES_ALARM",
				shadowOf(all.get(0).operation).getSavedIntent().getAction());
	}

	// Preferences: auto update on or off sets or cancels the refresh alarm; a new frequency
	// reschedules it.
	@Test
	public void autoUpdateAndFrequencyScheduleTheRefreshAlarm() {
		Preferences screen = open(Preferences.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		CheckBoxPreference auto = box(screen, PREF_ENABLE_AUTO_UPDATE);
		auto.setChecked(false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		auto.setChecked(true);
		// Ticking schedules at the stored frequency, whose default is 6 hours.
		assertRefreshAlarm(alarms, 6);
		choice(screen, PREF_UPDATE_FREQ).setValue("12");
		assertRefreshAlarm(alarms, 12);
		auto.setChecked(false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	// Information: share by Facebook, Twitter and e-mail, feedback, rate and help.
	@Test
	public void informationSharesRatesAndHelps() {
		String fbKey = key(PREF_IS_FACEBOOK_LOGGEDIN);
		// The account starts ticked, and the button resets it to false.
		prefs().edit().putBoolean(fbKey, true).commit();
		InformationActivity info = open(InformationActivity.class);
		ShadowActivity host = shadowOf(info);
		info.findViewById(R.id.ibFacebook).performClick();
		assertFalse("the sign-in stand-in refuses", prefs().getBoolean(fbKey, true));

		info.findViewById(R.id.ibTwitter).performClick();
		// The app is not installed, so the button shows a toast instead of starting anything.
		assertEquals("Twitter is not installed on your device", toast());

		info.findViewById(R.id.ibEmail).performClick();
		// E-mail goes through a chooser, and the send intent is its EXTRA_INTENT.
		Intent mail = host.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		info.findViewById(R.id.tvFeedback).performClick();
		mail = host.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		info.findViewById(R.id.ibRate).performClick();
		Intent rate = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(info.getString(AndroidMarket), rate.getDataString());
		info.findViewById(R.id.ibHelp).performClick();
		assertEquals(HelpViewActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		// Opening help also finishes the information screen.
		assertTrue(info.isFinishing());
	}

	// Help: eight help pages with Back, Forward and Done.
	@Test
	public void helpPagesBackForwardDone() {
		HelpViewActivity help = open(HelpViewActivity.class);
		ViewPager pager = help.findViewById(R.id.helpViewPager);
		View back = help.findViewById(R.id.ibBack), forward = help.findViewById(R.id.ibForward),
				done = help.findViewById(R.id.ibDone);
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, back.getVisibility());
		// Seven Forward taps go from page 0 to page 7; Done stays hidden until the last page.
		for (int i = 1; i < 8; i++) {
			assertEquals(View.GONE, done.getVisibility());
			forward.performClick();
			assertEquals(i, pager.getCurrentItem());
		}
		assertEquals(View.VISIBLE, done.getVisibility());
		assertEquals(View.INVISIBLE, forward.getVisibility());
		back.performClick();
		assertEquals(6, pager.getCurrentItem());
		assertEquals(View.GONE, done.getVisibility());
		forward.performClick();
		done.performClick();
		assertTrue(help.isFinishing());
	}

	private static ImageButton firstImageButton(View v) {
		if (v instanceof ImageButton)
			return (ImageButton) v;
		// Depth-first over the children in order; returns the first ImageButton found, or null
		// when there is none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageButton b = firstImageButton(((ViewGroup) v).getChildAt(i));
			if (b != null)
				return b;
		}
		return null;
	}

	// Large scaling: each screen opens through its real intent in both layout families (the
	// large one has 56dp buttons, the normal one 40dp).
	@Test
	public void everyScreenOpensInBothLayoutFamilies() throws Exception {
		PinServer.start();
		ContentValues pin = new ContentValues();
		// Pin 4242 gives the article screen a row to show.
		pin.put(KEY_ARTICLEID, 4242L);
		pin.put(KEY_IMAGELINK, "http://i.pinimg.com/236x/4242.jpg");
		pin.put(KEY_FEEDNAME, "pinner");
		pin.put(KEY_PUBDATE, "today");
		app().getContentResolver().insert(CONTENT_URI, pin);
		// Each screen gets the extras it needs; the main screen comes from the launch intent.
		Intent[] intents = { app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()),
				to(ArticleViewActivity.class).putExtra("LOADEDARTICLES", new long[] { 4242L }),
				to(ArticleWebViewActivity.class).putExtra("ARTICLEURL", "http://m.pinterest.com/pin/4242/")
						.putExtra("SOURCENAME", "pinner"),
				to(ChannelListActivity.class), to(HelpViewActivity.class),
				to(InformationActivity.class), to(MiscListViewActivity.class),
				new Intent(Intent.ACTION_SEND).setClass(app(), PinMarkletActivity.class).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, "http://m.pinterest.com/pin/4242/"),
				to(Preferences.class),
				to(ScanResultSearchActivity.class).putExtra(ScanResultSearchActivity.SCANRESULTSTRING, "tea") };
		float density = app().getResources().getDisplayMetrics().density;
		for (String scaling : new String[] { "normal", "large" }) {
			for (Intent intent : intents) {
				// The scaling preference is written before every build so each screen reads it
				// while it is created.
				prefs().edit().putString(key(PREF_SCALING_OPTION), scaling).commit();
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
				ImageButton button = firstImageButton(screen.get().findViewById(android.R.id.content));
				// The first button's width in px is 56 or 40 dp times density, rounded: 40 dp at
				// density 1.5 is 60 px.
				assertEquals(cls.getSimpleName() + " " + scaling, Math.round((scaling.equals("large") ? 56 : 40) * density),
						button.getLayoutParams().width);
				// Waits for the screen's background work, then pauses, stops and destroys it
				// before the next screen.
				idle();
				screen.pause().stop().destroy();
			}
		}
		prefs().edit().clear().commit();
		// Reruns the scaling check once all preferences are cleared.
		Utilities.checkScalingOrSpecialDevice(app());
	}
}
