/*
 * Reads RSS articles aloud from a background service using the platform TextToSpeech engine. The
 * first start intent picks what to read: one article by id, a saved, liked or search list, or a
 * channel. In channel mode the service then moves through the channels from getCurrentChannels and
 * stops when it wraps back to the starting one. addArticlesToTextToSpeech queues titles and, where
 * chosen, full bodies, tagging pieces with utterance ids whose completion callback advances
 * channel, article and sentence positions. A shake or a phone call pauses speech, and another
 * shake or the call ending resumes it; a shake pause that lasts PAUSETIMEOUT stops the service.
 */
package net.dravedex.android.pinhog3.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.dravedex.android.pinhog3.ChannelListActivity;
import net.dravedex.android.pinhog3.R;
import net.dravedex.android.pinhog3.RssActivity;
import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.util.AlarmAlertWakeLock;
import net.dravedex.android.pinhog3.util.Article;
import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

import org.jsoup.Jsoup;

public class RSSTextToSpeechService extends Service {
	
	/**
	 * Replaced in onCreate by the shake-intensity preference; compared with the acceleration
	 * magnitude minus gravity, in m/s². Being static, the last value stays for later service
	 * instances in the same process.
	 */
	private static int SHAKETHRESHOLD = 15; 
	private static float VOICEPITCH = 1;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
	 */
	private static long PAUSETIMEOUT = 30*60*1000;
	
	/**
	 * Intent extra keys read by onStartCommand to select single-article mode.
	 */
	public static String ISTTSFORARTICLE = "ISTTSFORARTICLE";
	public static String TTSFORARTICLEID = "TTSFORARTICLEID";
	private String CHANNELEND = "CHANNELEND";
	private String ARTICLEEND = "ARTICLEEND";
	private String DESCRIPEND = "DESCRIPEND";
	private String DESCRIPCON = "DESCRIPCON";
	private TextToSpeech textToSpeech = null;
	private boolean isTtSOn = false; 
	private String currentChannel = null;
	private String[] channelNames = null;
	/**
	 * Index into channelNames; originalChnlPos keeps where reading began so a full wrap can be
	 * detected.
	 */
	private int currentChnlPos = 0;
	private int originalChnlPos = 0;
	/**
	 * Moved forward by each ARTICLEEND completion and reset to 0 on every reload.
	 */
	private int currArticlePos = 0;
	/**
	 * Set when pausing and matched against row ids on reload to skip articles already read.
	 */
	private long currArticleId = 0;
	/**
	 * Counts description sentences whose speech has completed; on resume the body restarts from
	 * this sentence.
	 */
	private int currDescripPos = 0;
	private boolean isTtsForArticle = false;
	private long ttSForArticleId;
	ArrayList<Article> articles = new ArrayList<Article>();
	Iterator<Article> artcileListIter = null;
	Article currentArticle = null;
	
	ContentResolver cr;
	Cursor cc;
	
	private boolean isShowRead = true;
	private boolean isTtSInitialized = false;
	/**
	 * Set by pauseTextToSpeech; picks the "resuming" announcement and the skip-ahead filter on
	 * reload, and is cleared at each channel end.
	 */
	private boolean isStartFromPause = false;
	
	private boolean isUseLikeForTtS = true;
	private boolean isPausedByCall = false;
	
	private boolean isFromMiscListView = false;
	private int miscListViewType = 0;
	private String searchString = null;
	SharedPreferences sharedPrefs;
	
	/**
	 * While true (screen on, not yet unlocked) a shake cannot resume speech; ScreenOnReceiver
	 * maintains it.
	 */
	private boolean isScreenSwitchedOn = false;
	
	/**
	 * Each map is passed as speak params, so its utteranceId comes back in onUtteranceCompleted
	 * and tells the listener which kind of piece just finished.
	 */
	HashMap<String, String> channelEnd = new HashMap<String, String>();
	HashMap<String, String> articleEnd = new HashMap<String, String>();
	HashMap<String, String> descripEnd = new HashMap<String, String>();
	HashMap<String, String> descripCon = new HashMap<String, String>();
	
	TelephonyManager telephonyManager;
	PhoneCallListener phoneCallListener = new PhoneCallListener();
	ScreenOnReceiver screenOnReceiver;
	
	private SensorManager sensManager = null;
	float[] accs = new float[3];
	double totAcc = 0;
	
	/**
	 * Debounces shakes: stays true for 3000 ms after a toggle so one physical shake is not counted
	 * twice.
	 */
	private boolean justSwitched = false;
	Handler justSwitchedHandler = new Handler();
	Runnable justSwitchedRunnable = new Runnable(){
		public void run(){
			justSwitched = false;
		}
	};
	
	Handler pauseTimeoutHandler = new Handler();
	/**
	 * Posted only by a shake pause and removed on resume, so a long pause ends the service.
	 */
	Runnable pauseTimeoutRunnable = new Runnable(){
		public void run(){
			isTtSOn = false;
			textToSpeech.stop();
			textToSpeech.shutdown();
			stopSelf();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Paired with decrementActivityCount in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());
		
		// The channel order is captured once; later channel changes do not affect a running
		// session.
		channelNames = ChannelListActivity.getCurrentChannels(this);
		
		channelEnd.put("utteranceId", CHANNELEND);
		articleEnd.put("utteranceId", ARTICLEEND);
		descripEnd.put("utteranceId", DESCRIPEND);
		descripCon.put("utteranceId", DESCRIPCON);
		
	    sensManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	    
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
	    // The preference is stored as a string and parsed; when unset, the current static value
	    // serves as default.
	    SHAKETHRESHOLD  = Integer.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_TTS_SHAKE_INTENSITY), String.valueOf(SHAKETHRESHOLD)));
	    
	    isUseLikeForTtS = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_LIKE_FOR_FULLARTICLE), false);
	    
		VOICEPITCH  = Float.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_TTS_PITCH), "1.0"));
		
		// Screen on, off and unlock events drive isScreenSwitchedOn.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOnReceiver = new ScreenOnReceiver();   
	    registerReceiver(screenOnReceiver, filter);
	    
	    GASessionManager.getInstance().trackPageView("TtSService");
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (textToSpeech != null){
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		sensManager.unregisterListener(mySensorListener);
		telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(screenOnReceiver);
		GASessionManager.decrementActivityCount();
		// Releases the CPU wake lock through AlarmAlertWakeLock as the service ends.
		AlarmAlertWakeLock.releaseCPUWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart by the system after the service was killed brings no intent, so nothing says
		// what to read: the service ends.
		if (intent == null){
			stopSelf();
			return START_NOT_STICKY;
		}
		// Until the engine reports successful initialisation, each command re-reads which source
		// to read; afterwards extras are ignored.
		if (!isTtSInitialized){
			if (intent.getBooleanExtra(ISTTSFORARTICLE, false)){
				isTtsForArticle = true;
				ttSForArticleId = intent.getLongExtra(TTSFORARTICLEID, 0);
			}else if (intent.getBooleanExtra("ISFROMMISCLISTVIEW", false)){
				isFromMiscListView = true;
				miscListViewType = intent.getIntExtra("MISCLISTVIEWTYPE", 0);
				if (miscListViewType == 2){
					searchString = intent.getStringExtra("MISCLISTSEARCHSTRING");
				}
			}else{
				currentChannel = intent.getStringExtra("CHANNELNAME");
				// Position of the named channel in channelNames, also kept as the point where the
				// wrap-around ends.
				currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
				originalChnlPos = currentChnlPos;
			}
		}
		// A start command while speaking acts as an off switch; otherwise it starts or resumes
		// reading.
		if (isTtSOn){
			isTtSOn = false;
			if (textToSpeech != null){
				textToSpeech.stop();
				textToSpeech.shutdown();
			}
			stopSelf();
		}else{
			StartTexttoSpeech();
		}
		// The default start mode lets the system restart a killed service with a null intent, the
		// case handled at the top.
		return super.onStartCommand(intent, flags, startId);
	}

	private void StartTexttoSpeech(){
		isTtSOn = true;
		// The engine is created once and initialises asynchronously; queuing and the sensor and
		// phone listeners start only in onInit after pitch and language are accepted, so shakes
		// and calls have no effect before then.
		if (!isTtSInitialized){
			textToSpeech = new TextToSpeech(getApplication(), new TextToSpeech.OnInitListener(){
				public void onInit(int error_val) {
					if (error_val == TextToSpeech.SUCCESS){
						textToSpeech.setPitch(VOICEPITCH);
						int result = textToSpeech.setLanguage(Locale.getDefault());
						if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED){
							isTtSInitialized = true;
							textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener(){
								@Override
								public void onUtteranceCompleted(String utteranceId) {
									// Only channel mode queues CHANNELEND. Example with three
									// channels starting at 1: after 1 comes 2, after 2 wraps to 0,
									// after 0 comes 1, which equals originalChnlPos and stops the
									// service. With one channel the first wrap stops it.
									if (utteranceId.equals(CHANNELEND)){
										isStartFromPause = false;
										if (currentChnlPos == channelNames.length - 1){
											currentChnlPos = 0;
											currentChannel = channelNames[currentChnlPos];
											if (currentChnlPos == originalChnlPos){
												stopSelf();
											}else{	
												addArticlesToTextToSpeech();
											}
										}else{
											currentChnlPos++;
											currentChannel = channelNames[currentChnlPos];
											if (currentChnlPos == originalChnlPos){
												stopSelf();
											}else{	
												addArticlesToTextToSpeech();
											}
										}
									}else if (utteranceId.equals(ARTICLEEND)){
										// Clamped so the position never passes the last loaded
										// article.
										currArticlePos = Math.min(currArticlePos+1, articles.size()-1);
									}else if (utteranceId.equals(DESCRIPCON)){
										currDescripPos = currDescripPos+1;
									}else if (utteranceId.equals(DESCRIPEND)){
										// The body is finished, so the next full article starts
										// from its first sentence; in single-article mode this
										// ends the service.
										currDescripPos = 0;
										if (isTtsForArticle && isTtSOn){
											stopSelf();
										}
									}
								}
							});
							addArticlesToTextToSpeech();
							sensManager.registerListener(mySensorListener, sensManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
							telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
						}else{
							Log.e( "TTS", "Language is not available");
							Toast.makeText(getApplication(),"Text to Speech Voice Data not available, please install it first", Toast.LENGTH_LONG).show();
							Intent installIntent = new Intent();
				            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            startActivity(installIntent);
				            stopSelf();
						}	
					}else{
						Log.e( "TTS", "Could not initialize TextToSpeech");
						Toast.makeText(getApplication(),"Could not initialize Text to Speech, please install it first", Toast.LENGTH_LONG).show();
						Intent installIntent = new Intent();
			            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(installIntent);
			            stopSelf();
					}
				}
			});
		}else{
			// Resuming after initialisation: the pending pause timeout is cancelled and the queue
			// rebuilt.
			pauseTimeoutHandler.removeCallbacks(pauseTimeoutRunnable);
			addArticlesToTextToSpeech();
		}
	}

	/**
	 * Reloads articles, then appends everything with QUEUE_ADD behind whatever is already queued.
	 */
	private void addArticlesToTextToSpeech(){
		loadArticlesFromProvider();
		if (!isTtsForArticle && !isFromMiscListView){
			if (!isStartFromPause){
				textToSpeech.speak("starting " + currentChannel + " channel", TextToSpeech.QUEUE_ADD, null);
			}else{
				textToSpeech.speak("resuming " + currentChannel + " channel", TextToSpeech.QUEUE_ADD, null);
			}
		}
		artcileListIter = articles.iterator();
		while(artcileListIter.hasNext()){
			currentArticle = artcileListIter.next();
			textToSpeech.speak(currentArticle.getTitle() + " - " + currentArticle.getFeedName() + "..", TextToSpeech.QUEUE_ADD, articleEnd);
			// The full body is read for liked articles when the preference is on, and always in
			// single-article mode.
			if ((isUseLikeForTtS && currentArticle.getIsLiked() == 1) || isTtsForArticle){
				textToSpeech.speak("reading full article..", TextToSpeech.QUEUE_ADD, null);
		    	// Jsoup strips the HTML, and the text is split on periods; trailing empty pieces
		    	// are dropped. Example: "A. B. C" gives three pieces, two tagged DESCRIPCON and
		    	// the last DESCRIPEND. Empty text gives one empty piece, so only ".." is spoken.
		    	String descripText = Jsoup.parse(currentArticle.getDescription()).text();
				String descripArray[] = descripText.split("\\.");
				// Starting at currDescripPos lets a resumed body skip sentences already heard; the
				// reset afterwards makes later bodies read from the start.
				for (int i=currDescripPos; i <descripArray.length -1;i++){
					textToSpeech.speak(descripArray[i], TextToSpeech.QUEUE_ADD , descripCon);
				}
				textToSpeech.speak(descripArray[descripArray.length-1] + "..", TextToSpeech.QUEUE_ADD , descripEnd);
				currDescripPos = 0;
			}
		}
		if (!isTtsForArticle && !isFromMiscListView){
			// Its CHANNELEND completion moves on to the next channel.
			textToSpeech.speak("end of " + currentChannel + " channel reached", TextToSpeech.QUEUE_ADD, channelEnd);
		}
	}
	
	/**
	 * Ringing or off-hook pauses speech only if it was on and marks isPausedByCall; idle resumes
	 * only that case, so a call ending does not undo a shake pause. A call pause posts no timeout.
	 */
	class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state){
			case TelephonyManager.CALL_STATE_IDLE:
				if (isPausedByCall){
					isTtSOn = true; 
					isPausedByCall = false;
					addArticlesToTextToSpeech();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (isTtSOn){
					isTtSOn = false;
					isPausedByCall = true;
					pauseTextToSpeech();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (isTtSOn){
					isTtSOn = false;
					isPausedByCall = true;
					pauseTextToSpeech();
				}
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	// A shake toggles between pausing and resuming speech
	private final SensorEventListener mySensorListener = new SensorEventListener(){
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			accs = sensorEvent.values;
			// At rest the magnitude is about gravity, so totAcc is near 0. With the default
			// threshold 15, a total of about 24.8 m/s² is needed to toggle.
			totAcc = Math.sqrt(accs[0]*accs[0] + accs[1]*accs[1] + accs[2]*accs[2]) - SensorManager.GRAVITY_EARTH;
			if ((totAcc > SHAKETHRESHOLD) && !justSwitched){
				justSwitched = true;
				if (isTtSOn){
					isTtSOn = false;
					pauseTextToSpeech();
					pauseTimeoutHandler.postDelayed(pauseTimeoutRunnable, PAUSETIMEOUT);
					
				}else{
					if (!isScreenSwitchedOn){
						isTtSOn = true;
						pauseTimeoutHandler.removeCallbacks(pauseTimeoutRunnable);
						addArticlesToTextToSpeech();
					}
				}
				justSwitchedHandler.removeCallbacks(justSwitchedRunnable);
				justSwitchedHandler.postDelayed(justSwitchedRunnable,  3000);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Builds the selection for the current mode, queries newest first and refills articles.
	 * sqlEscapeString quotes values, e.g. id 42 gives articleId = '42'.
	 */
	private void loadArticlesFromProvider(){
		cr = getContentResolver();
		articles.clear();
		currArticlePos = 0;
		boolean isCurrArticleFound = false;
		String where = null;
		Uri cp;
		if (isTtsForArticle){
			where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(ttSForArticleId));
			cp = RSSReaderProvider.CONTENT_URI;
		}else if (isFromMiscListView){
			if (miscListViewType == 0){
				where = "isSaved = 1";
			}else if (miscListViewType == 1){
				where = "isLiked = 1";
			}else if (miscListViewType == 2){
				where = "title LIKE " + DatabaseUtils.sqlEscapeString("%" + searchString + "%");
			}
			// The read filter is appended only when isShowRead is false.
			if (!isShowRead){
				where = where + " AND isRead = 0";
			}
			cp = RSSReaderProvider.CONTENT_URI;
		}else{
			where = "channelName = " + DatabaseUtils.sqlEscapeString(currentChannel);
			if (!isShowRead){
				where = where + " AND isRead = 0";
			}
			// Channel mode caps the rows at RssActivity.maxLoad through a query parameter on the
			// content URI.
			cp = RSSReaderProvider.CONTENT_URI.buildUpon().appendQueryParameter("QUERY_PARAMETER_LIMIT", String.valueOf(RssActivity.maxLoad)).build();
		}
		cc = cr.query(cp, null, where, null, "pubTime DESC");
    	// With no rows the list stays empty and only the announcements are spoken.
    	if (cc.moveToFirst()){
    		do{
            	String feedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
            	String title = cc.getString(RSSReaderProvider.TITLE_COLUMN);
            	String summary = cc.getString(RSSReaderProvider.SUMMARY_COLUMN);
            	String description = cc.getString(RSSReaderProvider.DESCRIPTION_COLUMN);
            	String pubDate = cc.getString(RSSReaderProvider.PUBDATE_COLUMN);
            	String imgLink = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
            	long articleId = cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
            	String url = cc.getString(RSSReaderProvider.URL_COLUMN);
            	int hasImage = cc.getInt(RSSReaderProvider.HASIMAGE_COLUMN);
            	long pubTime = cc.getLong(RSSReaderProvider.PUBTIME_COLUMN);
            	int isRead = cc.getInt(RSSReaderProvider.ISREAD_COLUMN);
            	int isLiked = cc.getInt(RSSReaderProvider.ISLIKED_COLUMN);
            	int isSaved = cc.getInt(RSSReaderProvider.ISSAVED_COLUMN);
            	long dndTime = cc.getLong(RSSReaderProvider.DNDTIME_COLUMN);
            	
            	Article article = new Article(articleId, feedName, title, summary, description , pubDate, imgLink, url, hasImage, pubTime, isRead, isLiked, isSaved, dndTime);
            	// On resume, rows before the remembered article are skipped; from it onward all
            	// rows are kept. If that id is no longer present, no article is added.
            	if (currArticleId == articleId){
            		isCurrArticleFound = true;
            	}
	            if (!isStartFromPause){
	            	articles.add(article);
	            }else{
	            	if (isCurrArticleFound){
	            		articles.add(article);
	            	}
	            }
    		}while (cc.moveToNext());
    	}
    	cc.close();
	}
	
	private void pauseTextToSpeech(){
		// stop discards the whole queue, so resuming rebuilds it from the provider instead of
		// continuing it.
		textToSpeech.stop();
		// Step back one because ARTICLEEND advances the position as soon as an article's title is
		// spoken. The article whose body may still be playing is therefore at currArticlePos-1.
		// Resuming restarts at that article's title; max(0, …) keeps position 0 in range. With no
		// articles read, the last paused article stays.
		if (!articles.isEmpty())
			currArticleId = articles.get(Math.max(0, currArticlePos-1)).getArticleId();
		isStartFromPause = true;
	}
	
	/**
	 * Screen on blocks shake-resume; screen off or unlock lifts the block.
	 */
	public class ScreenOnReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				isScreenSwitchedOn = true;
			}else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
				isScreenSwitchedOn = false;
			}
			
		}
	}
}
