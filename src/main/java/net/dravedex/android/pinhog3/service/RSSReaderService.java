/*
 * Refreshes pin channels in the background and stores their images. onStartCommand reads the
 * user's settings, reschedules a repeating wakeup alarm, then starts an ArticleLookupTask. A
 * manual start does this at once for the channel it names; an alarm start does it after 10 seconds
 * for all current channels. The lookup turns each channel into feed links, passes them to
 * RSSHandler, broadcasts NEW_ARTICLE_FOUND and then starts a DownloadImagesTask. That task saves
 * missing images as JPEG files, marks their rows, may clean old rows, and finally stops the
 * service. The public static flags expose the run's state outside the service, and a CANCELREFRESH
 * broadcast cancels both tasks.
 */
package net.dravedex.android.pinhog3.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.dravedex.android.pinhog3.ChannelListActivity;
import net.dravedex.android.pinhog3.R;
import net.dravedex.android.pinhog3.RssActivity;
import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.util.AlarmAlertWakeLock;
import net.dravedex.android.pinhog3.util.Article;
import net.dravedex.android.pinhog3.util.RSSHandler;
import net.dravedex.android.pinhog3.util.Utilities;

/**
 * Service that loads new articles for the channels and downloads their images.
 */
public class RSSReaderService extends Service {
	// Defines public intent actions
	public static final String NEW_ARTICLE_FOUND = "NEW_ARTICLE_FOUND";
	/**
	 * Extra keys of the NEW_ARTICLE_FOUND broadcast: DOWNLOAD_COMPLETE is false only for the
	 * mid-lookup broadcast sent when articles were stored but images are still pending, and true
	 * when a stage ends.
	 */
	public static final String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
	public static final String IMAGESDOWNLOADED = "IMAGESDOWNLOADED";
	public static final String ISIMAGESPRESENT = "ISIMAGESPRESENT";
	/**
	 * Key for a long[] of article ids whose images were just saved; it is sent together with
	 * ISIMAGESPRESENT set to true.
	 */
	public static final String IMAGEARTICLEIDS = "IMAGEARTICLEIDS";
	/**
	 * Used as the name of the preferences file that holds LAST_CLEAN_TIME.
	 */
	public static final String CLEAN_DATA_CACHE = "CLEAN_DATA_CACHE";
	/**
	 * Boolean extra that marks a start coming from the refresh alarm rather than from a manual
	 * request.
	 */
	public static final String ISCALLEDFROMALARM = "ISCALLEDFROMALARM";
	public static final String LAST_CLEAN_TIME = "LAST_CLEAN_TIME";
	public static final String LAST_LOADED_ARTICLE = "LAST_LOADED_ARTICLE";

	/**
	 * The xxx in each template is replaced with the URL-encoded channel name: type 1 channels use
	 * the search template and type 2 channels use the user template.
	 */
	private static String pinterestKeyFeed = "http://m.pinterest.com/search/pins/?q=xxx";
	private static String pinterestUsrFeed = "http://m.pinterest.com/xxx/pins/";
	// Integer constant that identifies the notification
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Set true when either task starts, and cleared when the image task ends, is cancelled, or the
	 * lookup fails.
	 */
	public static boolean isRefreshing = false;
	/**
	 * Cleared in onPostExecute, in onCancelled and in the lookup's catch block, so refreshArticles
	 * can start a new lookup once it is false, even while images are still loading.
	 */
	private static boolean isLoadingArticles = false;
	public static boolean isLoadingImages = false;
	/**
	 * Reset at every start command and set by ArticleReceiver.
	 */
	public static boolean isRefreshCancelled = false;

	private Notification newArticleNotification;

	/**
	 * Channel being processed. A manual run sets it once in refreshArticles; an alarm run
	 * overwrites it for each feed inside the lookup loop. The image task's channel filter and the
	 * refresh-time key both read it afterwards.
	 */
	private String currentChannel = null;
	/**
	 * Comma-separated names of the channels that produced new articles in this run, shown in the
	 * notification text.
	 */
	private String newArticleChannels = null;
	/**
	 * Channel named by the last manual start; refreshRunnable reads it when it fires.
	 */
	private String tempChannel = null;

	/**
	 * Kept so that ArticleReceiver can cancel the tasks and so that a second task of either kind
	 * is not started while one is still loading.
	 */
	private ArticleLookupTask articleLookup = null;
	private DownloadImagesTask imageLookup = null;

	// To automatically refresh articles
	AlarmManager alarms;
	ArticleReceiver receiver; // To receive cancel request

	private boolean isCalledFromAlarm = false;
	private boolean isNewArticlesFound = false;
	private boolean isNotificationOn = true;
	private boolean isUpdatOnWIFIOnly = false;
	/**
	 * Interval in days from the cleanup preference. It serves both as the minimum time between
	 * cleanups and as the age cutoff for deleted rows.
	 */
	private float cleanInterval = 1.0F;
	PendingIntent alarmIntent;
	/**
	 * Set in onCreate to 300 on large screens and 150 otherwise.
	 */
	float imgSize;
	/**
	 * Minutes before the image task's watchdog stops the service: 20 * 60 * 1000 = 1,200,000 ms.
	 */
	private int DOWNLOADTIMEOUT = 20;
	/**
	 * Number of saved images that triggers an intermediate broadcast.
	 */
	private int IMAGEUPDATENUM = 2;
	SharedPreferences sfCleanCache;
	SharedPreferences sharedPrefs;
	SharedPreferences sfMiscPrefs;
	SharedPreferences sfChnlRefreshTime;
	/**
	 * Ids saved since the last batch broadcast; cleared when the image task starts and after each
	 * batch is broadcast.
	 */
	ArrayList<Long> articleIds = new ArrayList<Long>();
	/**
	 * Both Handlers are created along with the service, so their runnables run on the service's
	 * main thread.
	 */
	Handler stopHandler = new Handler();

	/**
	 * Watchdog that ends the service even if the image download never finishes.
	 */
	Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			RSSReaderService.this.stopSelf();
		}
	};
	Handler refreshHandler = new Handler();

	/**
	 * Reads tempChannel when it runs rather than when it is posted. For alarm runs the channel is
	 * ignored, because the lookup loads every current channel.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshArticles(RSSReaderService.this.tempChannel);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		// Defines the notification when a new post is available

		int icon = R.drawable.notification;
		String tickerText = "PinHog";
		long when = System.currentTimeMillis();
		Utilities.checkIfLargeScreen(getApplication());
		Utilities.setCountryCodeAndChannels(getApplication());

		// A single Notification object is reused for every new-article alert; its text and time
		// are updated in onPostExecute.
		newArticleNotification = new Notification(icon, tickerText, when);
		// Get a handle to an AlarmManager
		alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// The PendingIntent is rebuilt with the same action, request code 0 and no flags each
		// time, so it matches the one from earlier instances and the alarms.cancel calls remove
		// alarms scheduled by a previous service.
		final String ALARM_ACTION = "net.dravedex.android.pinhog3.ACTION_REFRESH_ARTCILES_ALARM";

		// The Intent to be broadcast when the alarm goes off
		final Intent intentToFire = new Intent(ALARM_ACTION);

		// The Pending Intent broadcast when the refresh alarm fires
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);

		// Broadcast receiver intent to cancel reading articles
		IntentFilter filter = new IntentFilter("CANCELREFRESH");

		// Registered for CANCELREFRESH here and unregistered in onDestroy.
		this.receiver = new ArticleReceiver();
		registerReceiver(receiver, filter);

		if (Utilities.getIsLargeScreen())
			imgSize = 300;
		else
			imgSize = 150;

		// Four stores: last cleanup time, last refresh time per channel, the user's settings, and
		// miscellaneous saved values such as the Pinterest cookie.
		sfCleanCache = getApplication().getSharedPreferences(CLEAN_DATA_CACHE,
				MODE_PRIVATE);
		sfChnlRefreshTime = getApplication().getSharedPreferences(
				"CHNLREFRESHTIME", MODE_PRIVATE);

		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		sfMiscPrefs = getApplication().getSharedPreferences(
				"MISCSAVEDPREFS", MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Reset the cancel flag for this run
		isRefreshCancelled = false;

		// Grabs a single instance of the wifi wake lock
		AlarmAlertWakeLock.acquireWiFiWakeLock(getApplication(),
				getContentResolver());

		// Check if new article notifications are turned on

		isNotificationOn = sharedPrefs.getBoolean(getResources().getString(
				R.string.PREF_ENABLE_NOTIFICATIONS), true);

		// Reset alarm for next invocation
		int updateFreq = Integer.valueOf(sharedPrefs.getString(
				getResources().getString(R.string.PREF_UPDATE_FREQ), "6"));

		// Integer.valueOf and Float.valueOf throw NumberFormatException if a stored preference
		// string is not numeric.
		cleanInterval = Float
				.valueOf(sharedPrefs.getString(getResources().getString(
						R.string.PREF_CLEANUP_FREQ), "1"));

		isUpdatOnWIFIOnly = sharedPrefs.getBoolean(getResources().getString(
				R.string.PREF_UPDATE_WIFI), true);

		boolean autoUpdate = sharedPrefs.getBoolean(
				getResources().getString(R.string.PREF_ENABLE_AUTO_UPDATE),
				true);

		// Cancelling before setRepeating restarts the period from now on every start, so a manual
		// refresh also pushes the next automatic one back.
		if (autoUpdate) {
			this.alarms.cancel(this.alarmIntent);
			int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			// With the default "6": 6 * 60 * 60 * 1000 = 21,600,000 ms. The product is computed in
			// int, so a frequency above 596 hours wraps around.
			long timeToRefresh = SystemClock.elapsedRealtime() + updateFreq * 60
					* 60 * 1000;

			alarms.setRepeating(alarmType, timeToRefresh, updateFreq * 60 * 60
					* 1000, alarmIntent);
		} else {
			// With auto update off, any pending alarm is removed.
			this.alarms.cancel(this.alarmIntent);
		}

		// Check if this service was called from alarm and if so check for WiFi
		// specification
		this.isCalledFromAlarm = intent.getBooleanExtra(ISCALLEDFROMALARM,
				false);

		// A manual start names its channel in the CHANNELNAME extra. An alarm start with WiFi-only
		// updates and no WiFi stops here with the alarm already rescheduled but no refresh done.
		if (!this.isCalledFromAlarm)
			this.tempChannel = intent.getStringExtra("CHANNELNAME");

		// If only updating on WiFi and not connected, do not load articles
		else if (this.isUpdatOnWIFIOnly && !isConnectedToWIFI(getApplication())){
			stopSelf();
			return START_NOT_STICKY;}

		// Check if called from alarm then do it after 10 seconds
		if (this.isCalledFromAlarm) {
			// Removing first means several alarm starts within 10 seconds collapse into one
			// refresh.
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler.postDelayed(refreshRunnable, 10000);
		} else
			refreshArticles(this.tempChannel);

		// The system should not restart the service if it is killed
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(this.receiver);
		AlarmAlertWakeLock.releaseWifiWakeLock(getContentResolver());
		AlarmAlertWakeLock.releaseCPUWakeLock();
	}

	@SuppressLint("NewApi")
	private void refreshArticles(String tempChannel) {
		if (this.articleLookup == null
				|| this.articleLookup.getStatus().equals(
						AsyncTask.Status.FINISHED) || !isLoadingArticles) {

			// Alarm runs leave currentChannel alone, because the lookup assigns it per feed.
			if (!this.isCalledFromAlarm)
				this.currentChannel = tempChannel;

			this.articleLookup = new ArticleLookupTask();

			// From Honeycomb on, the thread pool lets this task run in parallel with other
			// AsyncTasks instead of queuing on the default serial executor.
			if (Utilities.isHoneyCombOrUp())
				this.articleLookup.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				// execute on a single thread
				this.articleLookup.execute();

		}
	}

	/**
	 * Builds and sends the NEW_ARTICLE_FOUND broadcast. The article id list is copied into a
	 * long[], because Intent extras take primitive arrays and not ArrayList<Long>.
	 */
	private void broadcastNewArticle(boolean isDownLoadComplete,
			boolean isImagesDownloaded) {

		Intent intent = new Intent(NEW_ARTICLE_FOUND);
		intent.putExtra(DOWNLOAD_COMPLETE, isDownLoadComplete);
		if (isImagesDownloaded) {
			intent.putExtra(IMAGESDOWNLOADED, true);

			// With an empty list, IMAGESDOWNLOADED is still true but no ids are attached. This
			// happens, for example, when the last batch was already flushed.
			if (!this.articleIds.isEmpty()) {
				long[] tempIds = new long[this.articleIds.size()];
				for (int i = 0; i < this.articleIds.size(); i++)
					tempIds[i] = this.articleIds.get(i);

				intent.putExtra(ISIMAGESPRESENT, true);
				intent.putExtra(IMAGEARTICLEIDS, tempIds);
			}
		}
		getApplication().sendBroadcast(intent);
	}

	/**
	 * Returns false when there is no ConnectivityManager or no WiFi NetworkInfo, and otherwise
	 * returns whether WiFi is connected.
	 */
	private static boolean isConnectedToWIFI(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm == null ? null : cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * The primary article loading task runs on a separate thread from the UI
	 * thread
	 */

	@SuppressLint("NewApi")
	private class ArticleLookupTask extends AsyncTask<Void, Article, Boolean> {

		// Taken when the task is made, so a later start of the service can't change this run.
		private final boolean isCalledFromAlarm = RSSReaderService.this.isCalledFromAlarm;

		@Override
		protected Boolean doInBackground(Void... arg0) {

			isRefreshing = true;

			isLoadingArticles = true;
			isNewArticlesFound = false;
			newArticleChannels = null;

			try {

				// The cookie, or the default literal, is passed to RSSHandler for every feed.
				final String pinterestCookie = sfMiscPrefs.getString(
						"PINTERESTCOOKIE",
						"PINCOOKIEDEFAULT");
				ArrayList<String> feedLinks = new ArrayList<String>();
				ArrayList<String> channelList = new ArrayList<String>();
				ArrayList<Integer> chnlTypList = new ArrayList<Integer>();
				ArrayList<Integer> isFromGoogle = new ArrayList<Integer>();
				ArrayList<String> maxItems = new ArrayList<String>();
				feedLinks.clear();
				channelList.clear();
				isFromGoogle.clear();
				maxItems.clear();
				chnlTypList.clear();
				String[] channelNames;
				int channelTypes[];

				// Alarm runs take the parallel name and type arrays of all current channels.
				// Manual runs wrap currentChannel and its type into one-element arrays.
				if (isCalledFromAlarm) {
					channelNames = ChannelListActivity
							.getCurrentChannels(getApplication());
					channelTypes = ChannelListActivity
							.getCurntChnlsType(getApplication());
				} else {
					String tmpChannelName[] = { currentChannel };
					int tmpChannelType[] = { ChannelListActivity
							.getCurntChnlsType(getApplication(),
									currentChannel) };
					channelNames = tmpChannelName;
					channelTypes = tmpChannelType;
				}

				for (int i = 0; i < channelNames.length; i++) {

					// Type 0 reads an asset named after the channel with spaces removed; for
					// example, "Home Decor" gives feeds/HomeDecor.txt. Each line holds a
					// tab-separated link, a Google flag and a maximum item count. A line with
					// fewer than three tokens throws NoSuchElementException, and the outer catch
					// then ends the run.
					if (channelTypes[i] == 0) {
						InputStream fis = getResources().getAssets().open(
								"feeds/"
										+ channelNames[i].replaceAll(" ", "")
										+ ".txt");
						InputStreamReader inputReader = new InputStreamReader(
								fis);
						BufferedReader buffReader = new BufferedReader(
								inputReader);

						String lineStr;

						while ((lineStr = buffReader.readLine()) != null) {
							StringTokenizer strTokens = new StringTokenizer(
									lineStr, "\t");
							feedLinks.add(strTokens.nextToken());
							isFromGoogle.add(Integer.valueOf(strTokens
									.nextToken()));
							maxItems.add(strTokens.nextToken());
							channelList.add(channelNames[i]);
							chnlTypList.add(Integer.valueOf(channelTypes[i]));
						}

						fis.close();
					}

					else if (channelTypes[i] == 1) {
						// For example, the channel "red shoes" is encoded as "red+shoes" before it
						// is substituted. Pinterest links always get the flag 1.
						String tmpLink = pinterestKeyFeed.replace("xxx",
								URLEncoder.encode(channelNames[i], "UTF-8"));
						feedLinks.add(tmpLink);
						isFromGoogle.add(1);
						channelList.add(channelNames[i]);
						chnlTypList.add(Integer.valueOf(channelTypes[i]));
					}

					else if (channelTypes[i] == 2) {
						String tmpLink = pinterestUsrFeed.replace("xxx",
								URLEncoder.encode(channelNames[i], "UTF-8"));
						feedLinks.add(tmpLink);
						isFromGoogle.add(1);
						channelList.add(channelNames[i]);
						chnlTypList.add(Integer.valueOf(channelTypes[i]));
					}

				}

				// One handler is reused for every feed of the run.
				RSSHandler rh = new RSSHandler(getApplication(),
						getContentResolver());

				// feedLinks, isFromGoogle, channelList and chnlTypList are index-aligned, one
				// entry per feed. Cancellation is checked only between feeds.
				for (int i = 0; i < feedLinks.size(); i++) {

					if (isCancelled())
						return false;

					if (isCalledFromAlarm)
						currentChannel = channelList.get(i);

					// A true result is counted as new articles for the feed's channel.
					if (rh.getLatestArticles(getApplication(), feedLinks.get(i),
							currentChannel, isFromGoogle.get(i),
							pinterestCookie, chnlTypList.get(i),
							isCalledFromAlarm)) {
						isNewArticlesFound = true;

						// Builds text such as "Cats, Dogs". indexOf is a substring test, so a name
						// contained in one already listed, such as "Cat" after "Cats", is not
						// appended.
						if (newArticleChannels == null)
							newArticleChannels = currentChannel;

						else if (newArticleChannels.indexOf(currentChannel) == -1)
							newArticleChannels = newArticleChannels + ", "
									+ currentChannel;

					}

				}

				// Lets listeners show the new articles before any image has downloaded.
				if (isNewArticlesFound)
					broadcastNewArticle(false, false);

				// Checks whether the user cancelled the process prematurely

				if (isCancelled())
					return false;

				else if (imageLookup == null
						|| imageLookup.getStatus().equals(
								AsyncTask.Status.FINISHED)
						|| !isLoadingImages) {

					// The image task starts under the same rule as the lookup: no task, FINISHED,
					// or isLoadingImages false.
					imageLookup = new DownloadImagesTask();
					// Copies this run's alarm flag so the image query and refresh-time update
					// match the run.
					imageLookup.isCalledFromAlarm = isCalledFromAlarm;

					if (Utilities.isHoneyCombOrUp())
						imageLookup.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					else
						// execute on a single thread
						imageLookup.execute();
				}

			} catch (Exception e) {
				// Informs listeners the service is exiting
				Log.e("RSS ERROR", "Error loading RSS Feed Stream >> "
						+ e.getMessage() + " //" + e.toString());
				// After any failure, listeners get a completion broadcast, the flags are cleared
				// and the service stops. The image task has not been started, and onPostExecute
				// still runs with isNewArticlesFound.
				broadcastNewArticle(true, false);
				isRefreshing = false;
				isLoadingArticles = false;
				stopSelf();
			}

			return isNewArticlesFound;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			if (result && isNotificationOn) {

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				// Removes the earlier alert before posting again with the same id.
				notificationManager.cancel(NOTIFICATION_ID);

				Context context = getApplication();
				CharSequence expandedText = "Pins found in "
						+ newArticleChannels + " channel";
				CharSequence expandedTitle = "PinHog";

				Intent startActivityIntent = new Intent(RSSReaderService.this,
						RssActivity.class);

				// SINGLE_TOP with CLEAR_TOP brings an existing RssActivity forward instead of
				// stacking a new one. FLAG_CANCEL_CURRENT replaces the previous PendingIntent.
				startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent launchIntent = PendingIntent.getActivity(
						context, 0, startActivityIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				newArticleNotification.setLatestEventInfo(context,
						expandedTitle, expandedText, launchIntent);

				newArticleNotification.when = System.currentTimeMillis();

				notificationManager.notify(NOTIFICATION_ID,
						newArticleNotification);

			} else
				broadcastNewArticle(true, false);

			// Only the article stage ends here; isRefreshing stays true until the image task
			// finishes.
			isLoadingArticles = false;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			broadcastNewArticle(true, false);
			isRefreshing = false;
			isLoadingArticles = false;
			stopSelf();
		}

	}

	/**
	 * Handles CANCELREFRESH. cancel(true) interrupts a running task, and both tasks check
	 * isCancelled between feeds or images.
	 */
	public class ArticleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isRefreshCancelled = true;

			if (articleLookup != null)
				articleLookup.cancel(true);
			if (imageLookup != null)
				imageLookup.cancel(true);
		}
	}

	/**
	 * Downloads the article images on a separate thread from the UI thread
	 */

	private class DownloadImagesTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Shared by doInBackground and cleanDatabaseCache, which both run on this task's worker
		 * thread.
		 */
		Cursor cc;
		ContentResolver cr;
		// Set by the lookup task that starts this one.
		boolean isCalledFromAlarm;

		@Override
		protected Void doInBackground(Void... arg0) {

			boolean isImageDownloadComplete;

			isRefreshing = true;
			isLoadingImages = true;
			// Resets the watchdog, so the service stops 1,200,000 ms after this point even if the
			// downloads stall.
			stopHandler.removeCallbacks(stopRunnable);
			stopHandler.postDelayed(stopRunnable, DOWNLOADTIMEOUT * 60 * 1000);

			// Images are stored in this directory as <articleId>.jpg, the same name
			// cleanDatabaseCache deletes.
			File path = Utilities.getStorageDir(getApplication(), false);
			articleIds.clear();

			cr = getContentResolver();
			// Each processed row either gets hasImage = 1 or its imglink becomes NOIMAGE, so it
			// drops out of this selection. That is what lets the outer loop make progress by
			// simply querying again.
			String where = "hasImage = 0 AND imglink != "
					+ DatabaseUtils.sqlEscapeString("NOIMAGE");

			if (!isCalledFromAlarm)
				where = where + " AND channelName = "
						+ DatabaseUtils.sqlEscapeString(currentChannel);

			// The provider reads the limit from this query parameter, capping each pass at 200
			// rows.
			Uri cp = RSSReaderProvider.CONTENT_URI.buildUpon()
					.appendQueryParameter("QUERY_PARAMETER_LIMIT", "200")
					.build();

			isImageDownloadComplete = false;

			while (!isImageDownloadComplete) {

				try {

					cc = cr.query(cp, null, where // selection
							, null, "pubTime DESC"); // order by
					if (isCancelled()) {
						cc.close();
						return null;
					}

					else if (cc.moveToFirst()) {

						try {
							int downCount = 0;

							do {
								if (isCancelled()) {
									cc.close();
									return null;
								}

								try {
									// The column constants assume the null projection returns the
									// provider's full column order.
									String url = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
									long articleId = cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);

									HttpURLConnection conn = (HttpURLConnection) new URL(
											url).openConnection();

									InputStream is = null;

									if (conn != null) {
										is = conn.getInputStream();
									}

									Bitmap img = null;

									if (is != null) {
										// decodeStream returns null for data it cannot decode, and
										// the else branch then marks the row NOIMAGE so it is
										// never retried.
										img = BitmapFactory.decodeStream(is);
										is.close();
									}
									conn.disconnect();

									if (img != null) {
										// Overwrites any existing file, saving at JPEG quality
										// 100.
										File imgFile = new File(
												path,
												Long.toString(articleId)
														+ ".jpg");

										OutputStream imgFos = new FileOutputStream(
												imgFile, false);
										img.compress(
												Bitmap.CompressFormat.JPEG,
												100, imgFos);
										imgFos.flush();
										imgFos.close();

										// Frees the pixel memory at once instead of waiting for
										// garbage collection.
										img.recycle();

										ContentValues values = new ContentValues();

										values.put("hasImage", 1);

										String articleWhere = "articleId = "
												+ DatabaseUtils
														.sqlEscapeString(String
																.valueOf(articleId));

										cr.update(
												RSSReaderProvider.CONTENT_URI,
												values, articleWhere, null);

										articleIds.add(articleId);
										downCount++;

										// With 5 images, broadcasts go out after the 2nd and 4th.
										// The 5th id stays in articleIds for the final broadcast
										// in onPostExecute or onCancelled.
										if (downCount == IMAGEUPDATENUM) {
											broadcastNewArticle(true, true);
											articleIds.clear();
											downCount = 0;
										}

									} else {
										ContentValues values = new ContentValues();

										values.put("imglink", "NOIMAGE");

										String articleWhere = "articleId = "
												+ DatabaseUtils
														.sqlEscapeString(String
																.valueOf(articleId));

										cr.update(
												RSSReaderProvider.CONTENT_URI,
												values, articleWhere, null);
									}

								} catch (MalformedURLException e) {
									// Any per-image error ends the outer loop after this pass. The
									// remaining rows of the current cursor are still attempted,
									// but no new query follows.
									Log.e("RSS Handler Malformed URL",
											e.getMessage());
									isImageDownloadComplete = true;
								} catch (IOException e) {
									Log.e("RSS Handler IO Exception",
											e.getMessage());
									isImageDownloadComplete = true;
									e.printStackTrace();
								} catch (NullPointerException e) {
									Log.e("RSS Handler Nullpointer Exception",
											e.toString());
									isImageDownloadComplete = true;
									e.printStackTrace();
								} catch (IndexOutOfBoundsException e) {
									Log.e("RSS Service  readArticleImages Indexoutofbounds Exception",
											e.toString());
									isImageDownloadComplete = true;
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									Log.e("RSS Service  readArticleImages IllegalArgumentException Exception",
											e.toString());
									isImageDownloadComplete = true;
									e.printStackTrace();
								} catch (IllegalStateException e) {
									Log.e("RSS Service  readArticleImages IllegalStateException Exception",
											e.toString());
									isImageDownloadComplete = true;
									e.printStackTrace();
								} catch (OutOfMemoryError e) {
									Log.e("RSS Service  readArticleImages OutOfMemory Exception",
											e.toString());
									isImageDownloadComplete = true;
									e.printStackTrace();
								}

							} while (cc.moveToNext());

						} catch (Exception e) {
							// A failure while walking the cursor also ends the outer loop.
							isImageDownloadComplete = true;
							e.printStackTrace();
						}

					} else {
						// No rows left means every image was handled.
						isImageDownloadComplete = true;
					}
					cc.close();
				} catch (Exception e) {
					isImageDownloadComplete = true;
					e.printStackTrace();
				}

			}

			// Cleanup runs only on an uncancelled alarm run with new articles while RssActivity is
			// not loading, and only once cleanInterval has passed. With interval 1 that is
			// 86,400,000 ms; the stored default 0 makes the first eligible run clean.
			long currTime = System.currentTimeMillis();
			long lastCleanTime = sfCleanCache.getLong(LAST_CLEAN_TIME, 0);

			if (!isCancelled()
					&& (currTime - lastCleanTime) > (cleanInterval * 24.0F * 60.0F * 60.0F * 1000.0F)
					&& !RssActivity.isLoading && isCalledFromAlarm
					&& isNewArticlesFound) {
				cleanDatabaseCache();

				// The time is saved only if cleanup was not cancelled, so an interrupted cleanup
				// is retried on the next eligible run.
				if (!isCancelled()) {
					lastCleanTime = currTime;
					SharedPreferences.Editor editor = sfCleanCache.edit();
					editor.putLong(LAST_CLEAN_TIME, lastCleanTime);
					editor.commit();
				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			if (!isCalledFromAlarm) {
				SharedPreferences.Editor editor = sfChnlRefreshTime.edit();

				editor.putLong(currentChannel, System.currentTimeMillis());

				editor.commit();
			}
			isRefreshing = false;
			isLoadingImages = false;
			broadcastNewArticle(true, true);
			stopSelf();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isRefreshing = false;
			isLoadingImages = false;
			broadcastNewArticle(true, true);
			stopSelf();
		}

		/**
		 * Deletes unsaved rows whose dndTime is older than cleanInterval, together with their
		 * image files. Articles listed by Utilities.getLoadedArticles are skipped.
		 */
		private void cleanDatabaseCache() {

			File path = Utilities.getStorageDir(getApplication(), false);
			// For example, with an interval of 1 day the cutoff is now minus 86,400,000 ms.
			long lastTime = System.currentTimeMillis()
					- (long) (cleanInterval * 24.0F * 60.0F * 60.0F * 1000.0F);

			String[] loadedArticles = Utilities
					.getLoadedArticles(getApplication());

			cr = getContentResolver();
			String where = "dndTime < "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(lastTime))
					+ " AND isSaved = 0";

			boolean isDeleteComplete = false;
			// Rows that stay (shown on the main screen, or failed) come first in _id order, so
			// each batch starts after them; otherwise the same batch would return forever.
			int keptCount = 0;

			while (!isDeleteComplete && !isCancelled()) {

				try {

					// Passes "offset,count" as the limit. If a batch of 200 holds 3 rows that
					// stay, the next query becomes "3,200" and starts past them.
					Uri cp = RSSReaderProvider.CONTENT_URI.buildUpon()
							.appendQueryParameter("QUERY_PARAMETER_LIMIT", keptCount + ",200")
							.build();
					cc = cr.query(cp, null, where // selection
							, null, null); // order by

					if (cc.moveToFirst()) {

						do {
							// Counts each row as kept; the decrement after a successful delete
							// means only the rows that remained add to the offset.
							keptCount++;

							try {
								String articleId = String.valueOf(cc
										.getLong(RSSReaderProvider.ARTICLEID_COLUMN));

								// A result of -1 means the article is not among the loaded ones,
								// so it can be removed.
								if (Utilities.searchStringArray(
										loadedArticles, articleId) == -1) {

									File imgFile = new File(path, articleId
											+ ".jpg");

									// The image file is removed before its row, and the result of
									// delete is ignored.
									imgFile.delete();

									String where2 = "articleId = "
											+ DatabaseUtils
													.sqlEscapeString(articleId);

									cr.delete(RSSReaderProvider.CONTENT_URI,
											where2, null);
									keptCount--;
								}
							} catch (Exception e) {
								Log.e("RSSActivity File Delete Exception",
										e.toString());
								e.printStackTrace();
							}

						} while (cc.moveToNext());
					} else {
						isDeleteComplete = true;
					}
					cc.close();
				} catch (Exception e) {
					// A failed query or cursor ends the cleanup.
					isDeleteComplete = true;
					cc.close();
					e.printStackTrace();
				}
			}
		}
	}
}
