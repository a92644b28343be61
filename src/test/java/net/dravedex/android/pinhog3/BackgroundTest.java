/*
 * Drives the app's background work under Robolectric: refresh alarms and RSSReaderService, the
 * daily read-aloud alarm and RSSTextToSpeechService, the boot-started RSSActivityScreenOnService,
 * RSSHandler page parsing, and RSSReaderProvider. Every test starts from Host.newProcess and must
 * leave the host idle within 60 seconds. Input comes from rows inserted through the provider, text
 * files in the app's files directory, PinServer, or a local HttpServer. Results are read back
 * through provider queries and through shadows of AlarmManager, NotificationManager, TextToSpeech,
 * TelephonyManager, sensors and the application's started services and activities. Requested
 * service starts run only through Host.startRequestedServices, and gone waits for a service to
 * end.
 */
package net.dravedex.android.pinhog3;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.service.RSSActivityScreenOnService;
import net.dravedex.android.pinhog3.service.RSSReaderService;
import net.dravedex.android.pinhog3.service.RSSTextToSpeechService;
import net.dravedex.android.pinhog3.util.RSSHandler;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import pinserver.PinServer;

/** The background jobs: automatic refresh, read-aloud alarm, read aloud, lock-screen shake, provider. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Before
	public void newProcess() {
		Host.newProcess();
	}

	/**
	 * A test that leaves a service, task or looper message still pending fails here, even when all
	 * its assertions passed.
	 */
	@After
	public void settle() {
		assertTrue(Host.runUntilIdle(60000));
	}

	/**
	 * These actions must match the intents the app schedules, character for character, because
	 * alarm() finds alarms by exact action.
	 */
	private static final String REFRESH = "net.dravedex.android.pinhog3.ACTION_REFRESH_ARTCILES_ALARM";
	private static final String TTS = "net.dravedex.android.pinhog3.ACTION_TEXTTOSPEECH_WAKE_ALARM";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final Uri ALL = RSSReaderProvider.CONTENT_URI;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The same preferences file that RssActivity uses for the read-aloud alarm's flag and channel,
	 * read back after the alarm is set and cancelled.
	 */
	private final SharedPreferences misc = app.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);

	/**
	 * Covers one alarm refresh end to end: it is started only once, fetches the listed channels,
	 * reports them in a notification, restores the WiFi policy and removes only old pins.
	 */
	@Test
	public void refreshAlarmRunsAllChannelsNotifiesAndCleansOldPins() throws Exception {
		PinServer.start();
		// Three channels, each with type 0, for the alarm refresh to fetch; the manual refresh
		// below names only Travel.
		write("currentchannels.txt", "Travel\nFood Drink\nHome Decor\n");
		write("currchanneltype.txt", "0\n0\n0\n");
		wifi(true);
		Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
		// With cleanup set to "2", pins three days old are candidates for removal and a pin one
		// day old is kept.
		prefs.edit().putString(app.getString(R.string.PREF_CLEANUP_FREQ), "2").commit();
		long now = System.currentTimeMillis();
		// Pin 1 should go; pin 2 survives as saved, pin 3 as young, and pin 4 because
		// loadedarticles.txt lists it as on screen.
		pin(1, "Travel", "old", now - 3 * DAY, 0, 0);
		pin(2, "Travel", "old saved", now - 3 * DAY, 0, 1);
		pin(3, "Travel", "young", now - DAY, 0, 0);
		pin(4, "Travel", "old on screen", now - 3 * DAY, 0, 0);
		write("loadedarticles.txt", "4\n");
		manualRefresh("Travel");
		// A manual refresh removes nothing. Filtering on articleId < 5 leaves out the pins fetched
		// from PinServer.
		assertEquals("[1, 2, 3, 4]", ids(ALL, "articleId < ?", "5"));

		ScheduledAlarm alarm = alarm(app, REFRESH);
		// After a refresh, a repeating refresh alarm exists with a 6 hour interval: 6 * 3,600,000
		// = 21,600,000 ms.
		assertEquals(6 * 60 * 60 * 1000L, alarm.interval);
		alarm.operation.send();
		idle();
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(RSSReaderService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(RSSReaderService.ISCALLEDFROMALARM, false));
		Host.startRequestedServices();
		alarm.operation.send(); // a second alarm start while the first waits: one refresh
		idle();
		assertEquals(1, Host.startRequestedServices());
		// The refresh started by the alarm has not begun within 1000 ms. It runs only once the
		// main looper's clock is moved 10 seconds ahead below.
		assertFalse(Host.runUntil(() -> RSSReaderService.isRefreshing || count("channelName != ?", "Travel") > 0, 1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(gone(RSSReaderService.class));
		assertEquals("the user's WiFi sleep policy is back", Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED,
				Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY));

		// Counts come from the pages PinServer serves for each channel.
		assertEquals(6, count("channelName = ?", "Food Drink"));
		assertEquals(5, count("channelName = ?", "Home Decor"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Travel is not named, because its pins were already stored by the manual refresh.
		assertEquals("Pins found in Food Drink, Home Decor channel",
				shadowOf(shadowOf(nm).getNotification(RSSReaderService.NOTIFICATION_ID)).getContentText().toString());
		// Only pin 1 was removed by the cleanup.
		assertEquals("[2, 3, 4]", ids(ALL, "articleId < ?", "5"));
		// The time of the last cleanup is recorded and is no earlier than the start of this test.
		assertTrue(app.getSharedPreferences(RSSReaderService.CLEAN_DATA_CACHE, 0).getLong(RSSReaderService.LAST_CLEAN_TIME, 0) >= now);
	}

	/**
	 * When WiFi is required but off, the alarm start ends the service without fetching anything,
	 * and the refresh alarm stays scheduled.
	 */
	@Test
	public void refreshAlarmIsSkippedWithoutWifiWhenWifiOnly() throws Exception {
		PinServer.start();
		wifi(false);
		// The manual refresh still runs with WiFi off, and it is what schedules the alarm used
		// below.
		manualRefresh("Travel");
		alarm(app, REFRESH).operation.send();
		idle();
		assertEquals(1, Host.startRequestedServices());
		assertTrue("the skipped start stops the service", gone(RSSReaderService.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Even with the clock advanced 10 seconds, nothing is fetched within 3000 ms.
		assertFalse(Host.runUntil(() -> RSSReaderService.isRefreshing || count("channelName != ?", "Travel") > 0, 3000));
		assertNotNull(alarm(app, REFRESH));
	}

	@Test
	public void readAloudAlarmIsSetFiresOnItsChannelAndIsCancelled() throws Exception {
		Activity main = launchMain();
		// The toast shows the picked time in 12-hour text. The alarm wakes the device and repeats
		// every day.
		ScheduledAlarm alarm = setAlarm(main, 7, 15);
		assertEquals("Recurring alarm set at 07:15AM", ShadowToast.getTextOfLatestToast());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(DAY, alarm.interval);
		assertTrue(misc.getBoolean(RssActivity.ISALARMSETPREF, false));
		// The channel stored for the alarm is the one the main screen was showing.
		assertEquals("Travel", misc.getString(RssActivity.ALARMCHANNEL, null));

		alarm.operation.send();
		idle();
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(RSSTextToSpeechService.class.getName(), started.getComponent().getClassName());
		// null because the alarm's send already requested the service start.
		TextToSpeech tts = speak(null);
		assertEquals("starting Travel channel", shadowOf(tts).getSpokenTextList().get(0));
		assertTrue(gone(RSSTextToSpeechService.class));

		// A click while an alarm is set cancels it instead of opening the time dialog.
		main.findViewById(R.id.ibAlarm).performClick();
		assertEquals("TtS alarm cancelled", ShadowToast.getTextOfLatestToast());
		assertNull(alarm(main, TTS));
		assertFalse(misc.getBoolean(RssActivity.ISALARMSETPREF, true));
	}

	// The read-aloud alarm's trigger is the next occurrence of the picked time, shown in 12-hour
	// text
	@Test
	public void readAloudAlarmTimeIsNextOccurrence() {
		Activity main = launchMain();
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		// the last case is this hour with an earlier minute (almost 24 h ahead) when there is one
		int[][] times = { { 13, 5 }, { 12, 0 }, { 0, 30 }, { now.get(Calendar.HOUR_OF_DAY), minute >= 2 ? minute - 2 : minute + 2 } };
		// Hour 0 is shown as "00" with AM. null skips the toast check, since that time depends on
		// the clock.
		String[] texts = { "01:05PM", "12:00PM", "00:30AM", null };
		for (int i = 0; i < times.length; i++) {
			long before = new Date().getTime();
			long trigger = setAlarm(main, times[i][0], times[i][1]).triggerAtTime;
			long after = new Date().getTime();
			if (texts[i] != null)
				assertEquals("Recurring alarm set at " + texts[i], ShadowToast.getTextOfLatestToast());
			// The trigger keeps the seconds of the moment it was computed at, so subtracting the
			// whole-minute distance gives back that moment.
			long from1 = trigger - ahead(times[i], before), from2 = trigger - ahead(times[i], after);
			assertTrue(from1 >= before && from1 <= after || from2 >= before && from2 <= after);
			// Cancels each alarm, because a click while one is set would not open the dialog.
			main.findViewById(R.id.ibAlarm).performClick();
		}
	}

	/**
	 * Covers reading every channel in turn, reading full text for liked pins, reading a single
	 * pin, and a restart with no intent.
	 */
	@Test
	public void readsChannelAfterChannelAndOnePin() {
		// With this preference on, a liked pin's description is read after its title.
		prefs.edit().putBoolean(app.getString(R.string.PREF_LIKE_FOR_FULLARTICLE), true).commit();
		long t = System.currentTimeMillis();
		// Beach is newer than Harbour, so it is read first. Only Beach is liked, so only Beach
		// gets its full text in the channel run.
		pin(1, "Travel", "Beach", t, 1, 0);
		pin(2, "Travel", "Harbour", t - 1, 0, 0);
		pin(3, "popular", "Soup", t, 0, 0);
		TextToSpeech tts = speak(new Intent().putExtra("CHANNELNAME", "Travel"));
		assertTrue(gone(RSSTextToSpeechService.class));
		// Titles are read as title, " - ", feedName and "..". The description "<p>First.
		// Second</p>" is read sentence by sentence. Channels with no pins are still announced at
		// start and end.
		assertEquals(asList("starting Travel channel", "Beach - annaw..", "reading full article..", "First", " Second..",
				"Harbour - annaw..", "end of Travel channel reached", "starting popular channel", "Soup - annaw..",
				"end of popular channel reached", "starting Home Decor channel", "end of Home Decor channel reached",
				"starting Food Drink channel", "end of Food Drink channel reached"), shadowOf(tts).getSpokenTextList());

		tts = speak(new Intent().putExtra(RSSTextToSpeechService.ISTTSFORARTICLE, true)
				.putExtra(RSSTextToSpeechService.TTSFORARTICLEID, 2L));
		assertTrue(gone(RSSTextToSpeechService.class));
		// A single-pin read includes the full text even though pin 2 is not liked.
		assertEquals(asList("Harbour - annaw..", "reading full article..", "First", " Second.."), shadowOf(tts).getSpokenTextList());
		// a call after the runs have ended reaches neither
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);

		// the system's restart of the sticky service brings no intent: it ends
		ServiceController<RSSTextToSpeechService> restarted = Robolectric.buildService(RSSTextToSpeechService.class).create();
		restarted.get().onStartCommand(null, 0, 1);
		assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
		restarted.destroy();
	}

	/**
	 * Covers how a phone call and a shake pause and resume reading, and how a second service start
	 * ends it.
	 */
	@Test
	public void phoneCallAndShakePauseAndResume() {
		// The threshold of 20 lies between the shake strengths of 18 and 25 used below.
		prefs.edit().putString(app.getString(R.string.PREF_TTS_SHAKE_INTENSITY), "20").commit();
		long t = System.currentTimeMillis();
		// Times t - 1, t - 2 and t - 3 make T1 the newest, so the titles are read T1, T2, T3.
		for (int i = 1; i <= 3; i++)
			pin(i, "Travel", "T" + i, t - i, 1, 0);
		// These extras make the service read the liked list, as started from the liked grid (type
		// 1).
		Intent liked = new Intent().putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true).putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, 1);
		ShadowTextToSpeech tts = shadowOf(speak(liked));
		Service svc = Host.service(RSSTextToSpeechService.class);
		SensorManager sensors = (SensorManager) svc.getSystemService(Context.SENSOR_SERVICE);
		idle(); // the three titles are spoken
		List<String> spoken = new ArrayList<String>(asList("T1 - annaw..", "T2 - annaw..", "T3 - annaw.."));
		assertEquals(spoken, tts.getSpokenTextList());

		ShadowTelephonyManager phone = shadowOf((TelephonyManager) svc.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call stops speech at once.
		assertTrue(tts.isStopped());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		spoken.addAll(asList("T2 - annaw..", "T3 - annaw..")); // from the pin that was being read
		assertEquals(spoken, tts.getSpokenTextList());
		idle();

		// A shake of 18, below the threshold, leaves speech running; 25 stops it.
		shake(sensors, 18);
		assertFalse(tts.isStopped());
		shake(sensors, 25);
		assertTrue(tts.isStopped());
		// The clock is moved 3 seconds on before the next shake, which resumes reading from T2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shake(sensors, 25);
		spoken.addAll(asList("T2 - annaw..", "T3 - annaw.."));
		assertEquals(spoken, tts.getSpokenTextList());
		app.startService(new Intent(app, RSSTextToSpeechService.class)); // a second start stops it
		assertTrue(gone(RSSTextToSpeechService.class));

		// a call while an empty list (no saved pins) is read pauses and resumes it
		speak(new Intent().putExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, true).putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, 0));
		phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.startService(new Intent(app, RSSTextToSpeechService.class));
		assertTrue(gone(RSSTextToSpeechService.class));
	}

	/**
	 * With the lock-screen bypass preference on, booting starts RSSActivityScreenOnService, and a
	 * shake opens RssActivity only after the screen has turned on.
	 */
	@Test
	public void afterBootAShakeWithTheScreenOnOpensTheMainScreen() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With the preference off, booting starts no service.
		assertNull(shadowOf(app).peekNextStartedService());
		prefs.edit().putBoolean(app.getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(1, Host.startRequestedServices());
		SensorManager sensors = (SensorManager) Host.service(RSSActivityScreenOnService.class).getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager has no accelerometer until one is added; shake looks it up
		// with getDefaultSensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shake(sensors, 30);
		// A shake before the screen-on broadcast opens nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		shake(sensors, 30);
		assertEquals(RssActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Covers the provider's row limits, single-row URIs, where clauses scoped to a row, MIME
	 * types, and rejection of unknown paths.
	 */
	@Test
	public void providerLimitsUpdatesDeletesAndTypes() {
		pin(1, "a", "t1", 0, 0, 0);
		Uri second = pin(2, "a", "t2", 0, 0, 0), third = pin(3, "a", "t3", 0, 0, 1);
		// "2" returns the first two rows. "1,2" skips one row and returns the next two, giving [2,
		// 3].
		assertEquals("[1, 2]", ids(ALL.buildUpon().appendQueryParameter("QUERY_PARAMETER_LIMIT", "2").build(), null));
		assertEquals("[2, 3]", ids(ALL.buildUpon().appendQueryParameter("QUERY_PARAMETER_LIMIT", "1,2").build(), null));
		assertEquals("[2]", ids(second, null));
		ContentValues read = new ContentValues();
		read.put("isRead", 1);
		assertEquals(1, cr.update(ALL, read, "title = ?", new String[] { "t1" }));
		// a row's where clause is ANDed in parentheses, so its OR reaches no other row
		assertEquals(1, cr.update(second, read, "isSaved = ? OR isSaved = ?", new String[] { "1", "0" }));
		assertEquals("[1, 2]", ids(ALL, "isRead = ?", "1"));
		// The third pin is saved and titled t3, so neither part of the OR matches it. Row t1 is
		// not reached through this URI, so nothing is deleted.
		assertEquals(0, cr.delete(third, "isSaved = ? OR title = ?", new String[] { "0", "t1" }));
		// With no where clause, the row URI deletes just that row.
		assertEquals(1, cr.delete(third, null, null));
		assertEquals(1, cr.delete(ALL, "title = ?", new String[] { "t1" }));
		assertEquals("[2]", ids(ALL, null));
		// Both URI types share the subtype; only the dir or item prefix differs.
		assertEquals("vnd.android.cursor.dir/vnd.dravedex.app.rssreader", cr.getType(ALL));
		assertEquals("vnd.android.cursor.item/vnd.dravedex.app.rssreader", cr.getType(second));
		// A path the provider does not know is rejected with IllegalArgumentException by update,
		// delete and getType.
		Uri unknown = Uri.withAppendedPath(ALL, "x/1");
		assertThrows(IllegalArgumentException.class, () -> cr.update(unknown, read, null, null));
		assertThrows(IllegalArgumentException.class, () -> cr.delete(unknown, null, null));
		assertThrows(IllegalArgumentException.class, () -> cr.getType(unknown));
	}

	// Rules of RSSHandler.getLatestArticles
	@Test
	public void handlerSkipsDuplicatesPerChannelAndNeedsASessionForTheHomeFeed() throws Exception {
		PinServer.start();
		RSSReaderService.isRefreshCancelled = false; // a static flag another test may have left set
		String travel = "http://m.pinterest.com/all/?category=travel";
		// The first fetch stores 5 pins and returns true. The same URL and channel again returns
		// false and adds none.
		assertTrue(fetch(travel, "Travel", 0, false));
		assertEquals(5, count("channelName = ?", "Travel"));
		assertFalse(fetch(travel, "Travel", 0, false));
		assertEquals(5, count("channelName = ?", "Travel"));
		// The same pins are stored again under another channel name, so duplicates are judged per
		// channel.
		assertTrue(fetch(travel, "Trips", 1, false));
		assertEquals(5, count("channelName = ?", "Trips"));

		assertTrue(fetch("http://m.pinterest.com/CarlaT/pins/", "CarlaT", 2, false));
		// The user-board fetch (type 2) stores 4 pins with the feed name "carlat".
		assertEquals(4, count("channelName = ? AND feedName = ?", "CarlaT", "carlat"));

		// A home-feed fetch started by an alarm fails without opening any screen.
		assertFalse(fetch("http://m.pinterest.com/", "home feed", 0, true));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Outside an alarm, a failed home-feed fetch opens the login page in
		// ArticleWebViewActivity and stores nothing.
		assertFalse(fetch("http://m.pinterest.com/", "home feed", 0, false));
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(ArticleWebViewActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("https://m.pinterest.com/login/", login.getStringExtra("ARTICLEURL"));
		assertEquals(0, count("channelName = ?", "home feed"));

		// a pin whose link has no id, or that has no link, is skipped; the pins after it are read
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", ex -> {
			byte[] html = ("<html><body>" + pinDiv("<a href='http://m.pinterest.com/pin/71/'>", "First")
					+ pinDiv("<a href='http://m.pinterest.com/about/'>", "No id") + pinDiv("", "No link")
					+ pinDiv("<a href='http://m.pinterest.com/pin/72/'>", "Last") + "</body></html>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, html.length);
			ex.getResponseBody().write(html);
			ex.close();
		});
		page.start();
		try {
			assertTrue(fetch("http://127.0.0.1:" + page.getAddress().getPort() + "/", "Odd", 1, false));
		} finally {
			page.stop(0);
		}
		// The ids 71 and 72 are taken from the /pin/<id>/ link paths.
		assertEquals("[71, 72]", ids(ALL, "channelName = ?", "Odd"));
		assertEquals(1, count("channelName = ? AND title = ?", "Odd", "Last"));
	}

	/**
	 * Builds one pin block. An empty link gives an image with no anchor around it and no closing
	 * tag.
	 */
	private static String pinDiv(String link, String title) {
		return "<div class='pinWrapper'>" + link + "<img class='pinImg fullBleed' src='http://i.pinimg.com/236x/1.jpg'>"
				+ (link.isEmpty() ? "" : "</a>") + "<p class='pinDescription'>" + title + "</p></div>";
	}

	/**
	 * The values 1 and "PINCOOKIEDEFAULT" are passed unchanged on every call; only the URL,
	 * channel, type and alarm flag vary.
	 */
	private boolean fetch(String url, String channel, int type, boolean fromAlarm) {
		return new RSSHandler(app, cr).getLatestArticles(app, url, channel, 1, "PINCOOKIEDEFAULT", type, fromAlarm);
	}

	/**
	 * Inserts one pin with a fixed feed name and a two-sentence description, and returns the new
	 * row's URI for item queries. dndTime is set equal to pubTime.
	 */
	private Uri pin(long id, String channel, String title, long time, int liked, int saved) {
		ContentValues v = new ContentValues();
		v.put("articleId", id);
		v.put("channelName", channel);
		v.put("title", title);
		v.put("feedName", "annaw");
		v.put("description", "<p>First. Second</p>");
		v.put("url", "http://www.example.com/" + id);
		v.put("imglink", "NOIMAGE");
		v.put("pubTime", time);
		v.put("dndTime", time);
		v.put("isRead", 0);
		v.put("isLiked", liked);
		v.put("isSaved", saved);
		return cr.insert(ALL, v);
	}

	private int count(String where, String... args) {
		Cursor c = cr.query(ALL, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Reads articleId by the provider's column position. Rows come in the provider's default
	 * order, since no sort order is given.
	 */
	private String ids(Uri uri, String where, String... args) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = cr.query(uri, null, where, args, null);
		while (c.moveToNext())
			ids.add(c.getLong(RSSReaderProvider.ARTICLEID_COLUMN));
		c.close();
		return ids.toString();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Registers the WiFi network as connected or disconnected, with the detailed state and state
	 * matching.
	 */
	private void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Runs the host until the service has stopped itself and is destroyed. */
	private static boolean gone(Class<? extends Service> service) {
		return Host.runUntil(() -> Host.service(service) == null, 60000);
	}

	private void manualRefresh(String channel) {
		app.startService(new Intent(app, RSSReaderService.class).putExtra(RssActivity.CHANNELNAME, channel));
		assertTrue(gone(RSSReaderService.class));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent was made from an intent with this
	 * action, or null if there is none.
	 */
	private static ScheduledAlarm alarm(Context context, String action) {
		for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/** Opens the main screen on "Travel" and waits for its refresh. */
	private Activity launchMain() {
		PinServer.start();
		// The channel is stored before launch, so RssActivity opens on Travel.
		misc.edit().putString(RssActivity.CURRCHANNELSAVED, "Travel").commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(RssActivity.class, launch).setup().get();
		// Waits until the host is quiet and the refresh started by the launch has ended.
		assertTrue(Host.runUntil(() -> Host.quiet() && Host.service(RSSReaderService.class) == null, 60000));
		return main;
	}

	/**
	 * Opens the time dialog, sets the hour and minute, and presses bSet. It works only while no
	 * read-aloud alarm is set.
	 */
	private static ScheduledAlarm setAlarm(Activity main, int hour, int minute) {
		main.findViewById(R.id.ibAlarm).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TimePicker picker = dialog.findViewById(R.id.tpTTSAlarm);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		dialog.findViewById(R.id.bSet).performClick();
		return alarm(main, TTS);
	}

	/** Milliseconds from the minute of now to the next occurrence of the time; the same minute is a day ahead. */
	private static long ahead(int[] time, long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		// Adding 1440 before the modulo keeps the result from going negative. At 23:50 for {0,
		// 30}: (0 - 23) * 60 + 30 - 50 + 1440 = 40 minutes, giving 2,400,000 ms.
		int minutes = ((time[0] - c.get(Calendar.HOUR_OF_DAY)) * 60 + time[1] - c.get(Calendar.MINUTE) + 1440) % 1440;
		return (minutes == 0 ? 1440 : minutes) * 60000L;
	}

	/** Starts read-aloud as the alarm does (null: the start already requested) and plays the engine's start. */
	private TextToSpeech speak(Intent extras) {
		if (extras != null)
			app.startService(extras.setClass(app, RSSTextToSpeechService.class));
		// Exactly one requested start must be pending, whether it came from the alarm or from the
		// line above.
		assertEquals(1, Host.startRequestedServices());
		SensorManager sensors = (SensorManager) Host.service(RSSTextToSpeechService.class).getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The default locale is marked available before the engine reports SUCCESS, so the service
		// can go on to speak.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	/**
	 * The z axis is gravity plus the strength; a strength of 30 gives about 39.8 m/s².
	 */
	private static void shake(SensorManager sensors, float strength) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH + strength }).build());
	}
}
