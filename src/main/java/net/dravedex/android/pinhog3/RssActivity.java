/*
 * Shows the pins of one channel at a time in a grid, with a scrollable strip of channel tabs,
 * toolbar buttons, an overflow popup menu, a daily alarm and rating or sharing prompts. Rows are
 * read from RSSReaderProvider on background AsyncTasks, while RSSReaderService refreshes the
 * channel and reports back through broadcasts that ArticleReceiver handles. The static flags
 * isLoading, isCheckingImages, isMissedLoading and isChannelChanged, together with
 * RSSReaderService.isRefreshing, decide whether a channel switch reloads at once or waits until
 * the running jobs end. articles is the list the adapter draws; tmpArticles holds every row of the
 * last load.
 */
package net.dravedex.android.pinhog3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.service.RSSReaderService;
import net.dravedex.android.pinhog3.util.Article;
import net.dravedex.android.pinhog3.util.GASessionManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import net.dravedex.android.pinhog3.util.RssListAdapter;
import net.dravedex.android.pinhog3.util.Utilities;

import org.json.JSONStringer;

/**
 * Holds the grid's article list and the task and flag state shared by its tasks, receiver and
 * gesture handler. Every change to articles happens on the UI thread, in onProgressUpdate,
 * onPostExecute, onCancelled, listeners or the receiver; background code only reads it.
 */
public class RssActivity extends Activity {
	
	/**
	 * ALARMCHANNEL, ISALARMSETPREF and CURRCHANNELSAVED are keys in sfMiscPrefs: the channel
	 * current when the alarm was set, whether the alarm is on, and the channel restored on the
	 * next onCreate.
	 */
	public static final String ALARMCHANNEL = "ALARMCHANNEL";
	
	public static final String ISALARMSETPREF = "ISALARMSETPREF";
	
	public static final String CURRCHANNELSAVED = "CURRCHANNELSAVED";
	
	/**
	 * Read with a default of true, so a fresh install takes the first-launch branches in onCreate;
	 * it is set false only after the help screen has been started.
	 */
	public static final String ISFIRSTLAUNCH = "ISFIRSTLAUNCH";
	
	public static final String ISCHANGEUPDATEFREQ = "ISCHANGEUPDATEFREQ";
	
	/**
	 * Set once the getIsNookStorage branch of onCreate has wiped the provider rows, so that wipe
	 * runs at most once per stored preferences.
	 */
	public static final String ISNOOKOLDDBDELETED = "ISNOOKOLDDBDELETED";
	
	/**
	 * Action ids for the overflow popup built in createOverFlowMenu; they only need to differ from
	 * each other, and the switch there maps each to a screen.
	 */
	private static final int MENU_SAVED = Menu.FIRST;
	private static final int MENU_LIKED = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_SOURCES = Menu.FIRST + 3;
	private static final int MENU_PREFERENCES = Menu.FIRST + 4;
	private static final int MENU_INFO = Menu.FIRST + 5;
	static final int ALARM_DIALOG_ID = 0;
	
	/**
	 * Names a preference file keyed by channel name, whose long values refreshArticles reads as
	 * the last refresh time in milliseconds.
	 */
	public static final String CHNLREFRESHTIME = "CHNLREFRESHTIME";
	public static final String MISCSAVEDPREFS = "MISCSAVEDPREFS";
	/**
	 * ISRATINGSHOWNEVER and ISSHARESHOWNEVER2 turn off the rating and share prompts for good once
	 * set.
	 */
	public static final String ISRATINGSHOWNEVER = "ISRATINGSHOWNEVER";
	public static final String ISSHARESHOWNEVER = "ISSHARESHOWNEVER";
	public static final String ISSHARESHOWNEVER2 = "ISSHARESHOWNEVER2";
	
	/**
	 * Extras sent to ArticleViewActivity when a grid item is clicked: the ids of every loaded
	 * article in list order, the clicked index, and its liked and saved states.
	 */
	public static final String LOADEDARTICLES = "LOADEDARTICLES";
	public static final String CURRENTARTICLE = "CURRENTARTICLE";
	public static final String ISARTICLESAVED = "ISARTICLESAVED";
	public static final String ISARTICLELIKED = "ISARTICLELIKED";
	
	/**
	 * RATINGSHOWNTIME holds the millisecond time of the last prompt decision, ISSHARELASTSHOWN
	 * alternates the rating and share prompts, and ISFIRSTWITHRATING makes the first run only
	 * record the time.
	 */
	public static final String RATINGSHOWNTIME = "RATINGSHOWNTIME";
	public static final String ISSHARELASTSHOWN = "ISSHARELASTSHOWN";
	public static final String ISFIRSTWITHRATING = "ISFIRSTWITHRATING";
	
	/**
	 * True shows read and unread pins; false adds the isRead = 0 filter in LoadArticlesTask and
	 * makes read results from the article view remove items instead of marking them.
	 */
	private boolean isShowRead = true;
	private boolean isAlarmSet = false;
	/**
	 * Hour (0 to 23) and minute taken from the alarm dialog's TimePicker and used to compute the
	 * first trigger time.
	 */
	private int alarmHour;
	private int alarmMinute;
	
	private String currentChannel = null;
	private String[] channelNames = null;
	/**
	 * Index of currentChannel in channelNames and also of its tab in channelList, since tabs are
	 * added in the same order.
	 */
	private int currentChnlPos = 0;
	
	/**
	 * Backing list of rssAdapter. Only articles with hasImage == 1 are appended, one at a time
	 * from onProgressUpdate, so the grid fills while rows are still being read.
	 */
	private ArrayList<Article> articles = new ArrayList<Article>();
	/**
	 * Every row of the most recent load, including those with no image yet; filled on the
	 * background thread, hence the concurrent queue, and scanned by CheckImagesTask to find newly
	 * downloaded images.
	 */
	private ConcurrentLinkedQueue<Article> tmpArticles = new ConcurrentLinkedQueue<Article>();
	private ArticleReceiver receiver;
	private RssListAdapter rssAdapter;
	private GestureDetector gestureDetector;
	NotificationManager notificationManager;
	
	private LoadArticlesTask loadArticlesTask = null;
	private CheckImagesTask checkImagesTask = null;
	/**
	 * Article ids that arrived while a CheckImagesTask was running; drained in that task's
	 * onPostExecute. Starts as an empty array, never null.
	 */
	private long[] pendingImageIds = new long[0];
	private CleanCurrentChannelTask cleanCurrentChannelTask = null;
	private Facebook facebook = null;
	private QuickAction quickAction = null;
	
	SharedPreferences sfCleanCache;
	SharedPreferences sfMiscPrefs;
	SharedPreferences sfChnlRefreshTime;
	SharedPreferences sharedPrefs;
	LinearLayout channelList = null;
	HorizontalScrollView hsView = null;
	LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	TextView tvEmptyListview;
	ProgressBar pBarDownload; 
	
	PendingIntent ttsAlarmIntent;
	AlarmManager ttsAlarmManager;
	
	
	
	private View.OnTouchListener gestureListener;
	
	Handler channelScrollHandler = new Handler();
	/**
	 * Centers the current tab in the strip: tab midpoint minus half the strip width. A tab
	 * spanning 400 to 600 in a 480-wide strip scrolls to 500 - 240 = 260.
	 */
	Runnable channelScrollRunnable = new Runnable() {
		
		@Override
		public void run() {

			TextView tvChannelName = (TextView) channelList.getChildAt(currentChnlPos);
			hsView.smoothScrollTo((tvChannelName.getLeft() + tvChannelName.getRight())/2 - hsView.getWidth()/2, tvChannelName.getTop());
		}
	};
	
	/**
	 * Minutes between automatic refreshes; refreshArticles multiplies by 60*1000, so 60 gives
	 * 3,600,000 ms.
	 */
	public static final int minRefreshInterval = 60;
	
	public static final String CHANNELNAME = "CHANNELNAME";
	public static final String CANCELREFRESH = "CANCELREFRESH";
	
	/**
	 * Request code checked first in onActivityResult, so any other result goes to the scan parser.
	 */
	private static final int ARTICLEVIEWACTIVITY = 10000;
	
	/**
	 * Set when the user switches channel while a load, image check or service refresh runs;
	 * whichever of those ends while the others are idle clears it and reloads the new channel.
	 */
	private static boolean isChannelChanged = false;
	
	/**
	 * Row cap passed to the provider on each load; CleanCurrentChannelTask uses it both as the
	 * count and, doubled, as the offset.
	 */
	public static final int maxLoad = 150;
	/**
	 * Grid column width in dp for large screens without special scaling; converted to pixels in
	 * onCreate.
	 */
	public static final int GRID_COL_WIDTH_MS7INCH = 190;
	/**
	 * Background drawable shown on the alarm button while the alarm is set; chosen by screen size
	 * in onCreate.
	 */
	private int buttonBackResource = 0;
	
	/**
	 * Swipe thresholds in dp at the default density; onCreate scales them into the REL_ fields in
	 * pixels for this device.
	 */
	public static final int SWIPE_MIN_DISTANCE = 80;
	public static final int SWIPE_MAX_OFF_PATH = 166;
	public static final int SWIPE_THRESHOLD_VELOCITY = 133;
	
	/**
	 * Pixel thresholds read by MyGestureDetector. Being static, each onCreate overwrites them;
	 * before the first one they hold the unscaled defaults.
	 */
	public static int REL_SWIPE_MIN_DISTANCE = 80;
	public static int REL_SWIPE_MAX_OFF_PATH = 166;
	public static int REL_SWIPE_THRESHOLD_VELOCITY = 133;
	public static final int tvScrollBarMarginRel = 5;
	/**
	 * Horizontal margin in pixels on each side of a channel tab, scaled from tvScrollBarMarginRel
	 * in onCreate.
	 */
	public static int tvScrollBarMargin = tvScrollBarMarginRel;
	
	/**
	 * Shared by the tasks, receiver and listeners: isLoading is true during LoadArticlesTask's
	 * background work, isCheckingImages during CheckImagesTask's, and isMissedLoading records a
	 * load request refused while another load ran.
	 */
	public static boolean isLoading = false;
	public static boolean isCheckingImages = false;
	public static boolean isMissedLoading = false;
	
	
	/**
	 * Order matters: preferences and screen checks run before setContentView because they pick the
	 * layout, views must exist before listeners and the adapter are attached, and the receiver is
	 * registered before the first load and refresh so the service's broadcasts from that refresh
	 * are received.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// With readAgain false, the defaults from userpreferences are applied only if they have
		// never been applied before.
		PreferenceManager.setDefaultValues(this, R.xml.userpreferences, false); 
		
		sfCleanCache = getApplication().getSharedPreferences("CLEAN_DATA_CACHE", Context.MODE_PRIVATE);
		sfMiscPrefs = getApplication().getSharedPreferences(MISCSAVEDPREFS, Context.MODE_PRIVATE);
		sfChnlRefreshTime = getApplication().getSharedPreferences(CHNLREFRESHTIME, Context.MODE_PRIVATE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.setSampleRateMultiplier(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		
		
		// A first launch creates an empty .nomedia file in the storage directory so the media
		// scanner skips the cached images; a failure is only logged.
		if(sfMiscPrefs.getBoolean(ISFIRSTLAUNCH, true))
		{
			try{
				FileWriter noMediaFile = new FileWriter(Utilities.getStorageDir(getApplication(), false) + "/.nomedia");
				noMediaFile.flush();
				noMediaFile.close();
			}
			catch(Exception e)
			{
				Log.e("RSS Activity .nomdeia file Exception", e.toString());
				e.printStackTrace();
			}
				
			// Extra-large screens on Honeycomb or newer default to the large scaling option, and
			// the scaling state is then recomputed from the new value.
			if(Utilities.getIsXLargeScreen() && Utilities.isHoneyCombOrUp()) {
				Editor editor = sharedPrefs.edit();				
				editor.putString(getResources().getString(R.string.PREF_SCALING_OPTION), "large");
				editor.commit();
				Utilities.checkIfLargeScaling(getApplication());
			}
		}
		else if(Utilities.getIsNookStorage() && !sfMiscPrefs.getBoolean(ISNOOKOLDDBDELETED, false)){
			
			// On later launches with getIsNookStorage true, every provider row is deleted once (a
			// null where clause matches all rows), scaling is reset to normal, and the old image
			// folder is emptied on a background thread so onCreate does not wait on file I/O.
			getContentResolver().delete(RSSReaderProvider.CONTENT_URI, null, null);
			
			Editor editor1 = sfMiscPrefs.edit();
			editor1.putBoolean(ISNOOKOLDDBDELETED, true);
			editor1.commit();
			
			Editor editor2 = sharedPrefs.edit();				
			editor2.putString(getResources().getString(R.string.PREF_SCALING_OPTION), "normal");
			editor2.commit();
			Utilities.checkIfLargeScaling(getApplication());
			
			
			// If the folder is missing, listFiles returns null and the loop throws, which the
			// catch absorbs.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						File oldPinHogDir = new File("/mnt/media/My Files/pinhog");
						
                        for (File child : oldPinHogDir.listFiles())
                            child.delete();
                        
                        oldPinHogDir.delete();

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}).start();
		}
		
		// The layout, like the tab text size in addTextView, depends on getScalingOrSpecialDevice.
		if(Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.main_x);
		else
			setContentView(R.layout.main_m);
		
		createOverFlowMenu();
		
		// Balanced by decrementActivityCount in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
			
			// Pixels = dp * densityDpi / 160 in integer math. At 240 dpi: 80 becomes 120, 166
			// becomes 249, 133 becomes 199 (31920 / 160 = 199.5, truncated), and the margin 5
			// becomes 7.
			REL_SWIPE_MIN_DISTANCE = SWIPE_MIN_DISTANCE * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			REL_SWIPE_MAX_OFF_PATH = SWIPE_MAX_OFF_PATH * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			REL_SWIPE_THRESHOLD_VELOCITY = SWIPE_THRESHOLD_VELOCITY * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			tvScrollBarMargin = tvScrollBarMarginRel * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		
		GridView articleListView = (GridView)findViewById(R.id.gridView1);
		// Large screens without special scaling get fixed-width columns; at 240 dpi, 190 dp gives
		// 285 px.
		if ( Utilities.getIsLargeScreen() && !Utilities.getScalingOrSpecialDevice())
		{
			buttonBackResource = R.drawable.button_pressed_a;
			int l_grid_coll_width = GRID_COL_WIDTH_MS7INCH * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			articleListView.setColumnWidth(l_grid_coll_width);
		}	
		else
			buttonBackResource = R.drawable.button_pressed_k;
		
		hsView = (HorizontalScrollView)findViewById(R.id.hsvChannelList);
		channelList = (LinearLayout)findViewById(R.id.llChannelList);
		
		pBarDownload = (ProgressBar)findViewById(R.id.pbDownload);
		// Hidden until a load or refresh starts; the load, image check and receiver handlers hide
		// it again.
		pBarDownload.setVisibility(View.INVISIBLE);
		
		tvEmptyListview = (TextView)findViewById(R.id.tvEmptyListview);
         
         /* Set up the alarm */
	       ttsAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
	       // The same PendingIntent (request code 0, same action) is used to set and to cancel the
	       // alarm, so the cancel in the alarm button matches the alarm set in its dialog.
	       Intent intentToFire = new Intent("net.dravedex.android.pinhog3.ACTION_TEXTTOSPEECH_WAKE_ALARM");
	       ttsAlarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
	       
	       
	       TextView tvPinHog = (TextView)findViewById(R.id.tvAppName);
			// Tapping the app name or the logo toggles the channel strip; the name itself is
			// visible only on large screens.
			tvPinHog.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {

					if(hsView.isShown())
						hsView.setVisibility(View.GONE);
					else
						hsView.setVisibility(View.VISIBLE);
					
					GASessionManager.getInstance().trackEvent("ChannelView","Button","pinhog",1);
					
				}
			});
			
			
			if(Utilities.getIsLargeScreen())
				tvPinHog.setVisibility(View.VISIBLE);
			else
				tvPinHog.setVisibility(View.GONE);
			
			ImageButton ibLogo = (ImageButton)findViewById(R.id.ibLogo);
	       	ibLogo.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {

	       			if(hsView.isShown())
	       				hsView.setVisibility(View.GONE);
	       			else
	       				hsView.setVisibility(View.VISIBLE);
	       			
	       			GASessionManager.getInstance().trackEvent("ChannelView","Button","Logo",1);
	       		}
	       	});
	       	
	        ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
	       	ibOverFlow.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {

	       			// quickAction is built by createOverFlowMenu, which runs before any click can
	       			// reach this listener.
	       			quickAction.show(v);
	       			
	       			GASessionManager.getInstance().trackEvent("ChannelView","Button","OverFlow",1);
	       		}
	       	});
	       	
	       	final ImageButton ibRead = (ImageButton)findViewById(R.id.ibRead);
	       	ibRead.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {

	       			// The toggle is ignored while a load runs. Otherwise bitmaps are recycled and
	       			// the list emptied before reloading, so the query has no pubTime bound and
	       			// returns the whole channel under the new filter.
	       			if(isShowRead)
	       			{
	       				if(isLoading == false)
	       				{       			
		       				isShowRead = false;
		       				
		       				clearBitmaps();
		       				articles.clear();
		       		    	notifyListviewOfChange();
		       				loadArticlesFromProvider(currentChannel);
							Toast.makeText(getApplication(), "showing unviewd pins", Toast.LENGTH_SHORT).show();
		       				
		       				ibRead.setImageResource(R.drawable.ic_menu_agenda);
	       				}
	       			}
	       			else
	       			{
	       				if(isLoading == false)
	       				{
		       				isShowRead = true;
		       				
		       				clearBitmaps();
		       				articles.clear();
		       		    	notifyListviewOfChange();
		       				loadArticlesFromProvider(currentChannel);
							Toast.makeText(getApplication(), "showing all pins", Toast.LENGTH_SHORT).show();
		       				
		       				ibRead.setImageResource(R.drawable.ic_menu_mark);
	       				}
	       			}

					GASessionManager.getInstance().trackEvent("ChannelView","Button","Read",1);
	       		}
	       	});
	       	
	       	ImageButton ibRefresh = (ImageButton)findViewById(R.id.ibRefresh);
	       	ibRefresh.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {
	       			
					// A forced refresh starts the service regardless of the last refresh time.
					refreshArticles(currentChannel, true);

					GASessionManager.getInstance().trackEvent("ChannelView","Button","Refresh",1);
	       		}
	       	});
	       	
	       	ImageButton ibLogin = (ImageButton)findViewById(R.id.ibLogin);
	       	ibLogin.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {
	       			
	       			// Opens the site's mobile login page in ArticleWebViewActivity; a later
	       			// PINTERESTLOGGEDIN broadcast is handled in ArticleReceiver.
	       			Intent webIntent = new Intent(getApplication(), ArticleWebViewActivity.class);
	   				webIntent.putExtra("ARTICLEURL", "https://m.pinterest.com/login/");
	   				webIntent.putExtra("SOURCENAME", "Pinterest Login");
	   				startActivity(webIntent);

					GASessionManager.getInstance().trackEvent("ChannelView","Button","Login",1);
	       		}
	       	});
	       	
	       	ImageButton ibScan = (ImageButton)findViewById(R.id.ibScan);
	    	ibScan.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {
	       			
		       		// Starts the barcode scanner through IntentIntegrator; its result returns to
		       		// onActivityResult.
		       		IntentIntegrator integrator = new IntentIntegrator(RssActivity.this);
		            integrator.initiateScan();

					GASessionManager.getInstance().trackEvent("ChannelView","Button","Scan",1);
	       		}
	       	});
	       	
	    	PackageManager pm = getPackageManager();
	    	// Devices without a camera get no scan button.
	    	if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
	    		ibScan.setVisibility(View.GONE);
				
	       	final ImageButton ibAlarm = (ImageButton)findViewById(R.id.ibAlarm);
	       	// Restores the alarm button's highlight from the saved flag.
	       	isAlarmSet = sfMiscPrefs.getBoolean(ISALARMSETPREF, false);
	    	if(isAlarmSet)
			{
	    		ibAlarm.setBackgroundResource(buttonBackResource);
			}	
	       	ibAlarm.setOnClickListener(new OnClickListener()
	       	{
	       		@Override
	       		public void onClick(View v) {

	       			// When the alarm is on, a tap cancels the repeating alarm and saves the flag.
	       			// Otherwise it opens a non-cancelable dialog whose Set and Cancel buttons are
	       			// the only ways to close it.
	       			if(isAlarmSet)
	       			{
	       				isAlarmSet = false;
	       				ibAlarm.setBackgroundResource(0);
	                    
	                    ttsAlarmManager.cancel(ttsAlarmIntent);
	                    
	                    Editor editor = sfMiscPrefs.edit();
	                    editor.putBoolean(ISALARMSETPREF, isAlarmSet);
	                    editor.commit();
	                    
	                    Toast.makeText(getApplication(), "TtS alarm cancelled", Toast.LENGTH_SHORT).show();
	       			}
	       			else
	       			{
	       				final Dialog alarmDialog = new Dialog(RssActivity.this, R.style.NoTitleBorderDialog);
	       				alarmDialog.setCancelable(false);
	       				alarmDialog.setContentView(R.layout.ttsalarmdialog_a);
	       				
	       				final TimePicker alarmTime = (TimePicker) alarmDialog.findViewById(R.id.tpTTSAlarm);
	       				Button bSetAlarm = (Button) alarmDialog.findViewById(R.id.bSet);
	       				bSetAlarm.setOnClickListener(new OnClickListener() {
	       					
	       					@Override
	       					public void onClick(View arg0) {

	       						alarmHour = alarmTime.getCurrentHour();
	       						alarmMinute = alarmTime.getCurrentMinute();
	       						
	       						isAlarmSet = true;
	       						
	       						ImageButton ibAlarm = (ImageButton)findViewById(R.id.ibAlarm);
	       			    		ibAlarm.setBackgroundResource(buttonBackResource);
	       			    		
	       			    		// First trigger = now plus the time to the next hh:mm, at most 24
	       			    		// hours ahead. At 22:30 for 07:15: (24 - 22 + 7) h - 15 min = 8 h
	       			    		// 45 min. At 06:50 for 07:10: 1 h - 40 min = 20 min. At 07:40 for
	       			    		// 07:15 the same-hour branch adds 24 h - 25 min; exactly 07:15
	       			    		// adds a full day. 24*60*60*1000 = 86,400,000 fits in an int.
	       			    		Date currentTime = new Date();
	       			    		long alarmTime = currentTime.getTime();
	       			    		if (currentTime.getHours() < alarmHour)
	       			    			alarmTime += (alarmHour - currentTime.getHours())*60*60*1000 + (alarmMinute - currentTime.getMinutes())*60*1000;
	       			    		else
	       			    			if (currentTime.getHours() > alarmHour)
	       			    				alarmTime += (24 - currentTime.getHours() + alarmHour)*60*60*1000 + (alarmMinute - currentTime.getMinutes())*60*1000;
			    		    	else
			    		    		if (currentTime.getHours() == alarmHour)
			    		    			if (currentTime.getMinutes() < alarmMinute)
			    		    				alarmTime += (alarmMinute - currentTime.getMinutes())*60*1000;
			    		    			else
			    		    				alarmTime += (24*60*60*1000 - (currentTime.getMinutes() - alarmMinute)*60*1000);
	       			    		
	       			    		// Repeat the alarm once a day
	       			    		ttsAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, 24*60*60*1000, ttsAlarmIntent);
	       			    		
	       			    		 Editor editor = sfMiscPrefs.edit();
	       			             editor.putBoolean(ISALARMSETPREF, isAlarmSet);
	       			             // The channel current at this moment is stored along with the
	       			             // alarm flag.
	       			             editor.putString(ALARMCHANNEL, currentChannel);
	       			             editor.commit();
	       			    		
	       			    		// 12-hour display: hour 0 shows 00 AM, 12 shows 12 PM, 13 shows 01
	       			    		// PM.
	       			    		int hourOfDay = alarmHour;
	       			    	    String timeSet = "AM";
	       			    	    if (hourOfDay >= 12) {
	       			    		    timeSet = "PM";
	       			    		    if (hourOfDay > 12)
	       			    		    	hourOfDay -= 12;
	       			    	    	}
	       			    	    String strHourOfDay = String.format("%02d", hourOfDay);
	       			    	    String strMinute = String.format("%02d", alarmMinute);
	       			    		Toast.makeText(getApplication(), "Recurring alarm set at " + strHourOfDay + ":" + strMinute + timeSet, Toast.LENGTH_LONG).show();
	       			    		alarmDialog.cancel();
	       					}
	       				});
	       				Button bCancel = (Button) alarmDialog.findViewById(R.id.bCancel);
	       				bCancel.setOnClickListener(new OnClickListener() {
	       					
	       					@Override
	       					public void onClick(View v) {

	       						alarmDialog.cancel();
	       					}
	       				});
	       				alarmDialog.show();	
	       			}	

					GASessionManager.getInstance().trackEvent("ChannelView","Button","Alarm",1);
	       		}
	       	});
	    	
	    	// channelNames needs at least one entry: element 0 is the default for the saved
	    	// channel and the fallback below.
	    	channelNames = ChannelListActivity.getCurrentChannels(this);
	    	
			currentChannel = sfMiscPrefs.getString(CURRCHANNELSAVED, channelNames[currentChnlPos]);
			// If the saved channel is no longer in the list, searchStringArray gives -1 and the
			// first channel is used.
			currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
			
			if(currentChnlPos == -1)
			{
				currentChnlPos = 0;
				currentChannel = channelNames[currentChnlPos];
			}
			
	       	// One tab per channel in array order, so a tab's index equals its channel's index.
	       	for(int i = 0; i < channelNames.length; ++i)
	       	{
	       		TextView tvChannelName = addTextView(channelNames[i]);
	       		
	       		channelList.addView(tvChannelName);
	       	}
	       	
	       	// The current tab is highlighted and disabled, so tapping it again triggers no click.
	       	TextView tvChannelName = (TextView)channelList.getChildAt(currentChnlPos);
	       	tvChannelName.setTextColor(Color.parseColor("#FFE7BA"));
    		tvChannelName.setEnabled(false);
    		
	       	// Delayed by a second so the tabs have been laid out; before layout their positions
	       	// and the strip width read 0.
	       	channelScrollHandler.postDelayed(channelScrollRunnable, 1000);
	       	
			// Filter for incoming Intents
			IntentFilter filter = new IntentFilter("NEW_ARTICLE_FOUND");
			filter.addAction("ARTICLEVIEWRESULT");
			filter.addAction("CURRCHANNELSCHANGED");
			filter.addAction("PINTERESTLOGGEDIN");
			
			// Registered for the activity's whole life and unregistered in onDestroy, so
			// broadcasts are handled even while another activity is in front.
			receiver = new ArticleReceiver();
	       			
			// Registers the ArticleReceiver and its intent filters
			registerReceiver(receiver, filter);
			
			articleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// The new-pins notification is dismissed as soon as the user scrolls, and again
					// in onResume.
					if(scrollState != SCROLL_STATE_IDLE)
						notificationManager.cancel(RSSReaderService.NOTIFICATION_ID);
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
	       	
			articleListView.setOnItemClickListener(new OnItemClickListener()
	       	{
	       		@Override
	       		public void onItemClick(AdapterView<?> parent, View view, int position,
	       				long id) {
	       			
	       			// ArticleViewActivity gets the ids of every loaded article in list order plus
	       			// the clicked index; its result comes back in onActivityResult under
	       			// ARTICLEVIEWACTIVITY.
	       			Intent webViewIntent = new Intent(getApplication(), ArticleViewActivity.class);
	       			long[] articleIds = new long[articles.size()];
	       			for(int j = 0; j < articles.size(); ++j)
						articleIds[j] = articles.get(j).getArticleId();
	       			webViewIntent.putExtra(LOADEDARTICLES, articleIds);
	       			webViewIntent.putExtra(CURRENTARTICLE, position);
	       			webViewIntent.putExtra(ISARTICLELIKED, articles.get(position).getIsLiked());
    				webViewIntent.putExtra(ISARTICLESAVED, articles.get(position).getIsSaved());
    				startActivityForResult(webViewIntent, ARTICLEVIEWACTIVITY);
	       		}
	       	});
	       	
			// Touches on the grid go through MyGestureDetector for channel swipes; its onFling
			// returns false, so the grid still handles scrolling and clicks.
			gestureDetector = new GestureDetector(new MyGestureDetector());
    		gestureListener = new View.OnTouchListener() {
    			public boolean onTouch(View v, MotionEvent event) {
    				return gestureDetector.onTouchEvent(event);
    			}
    		};
    		articleListView.setOnTouchListener(gestureListener);
	       	
	       	// The adapter is created over articles; changes to that list are signalled through
	       	// notifyListviewOfChange.
	       	rssAdapter = new RssListAdapter(this, articles);
			articleListView.setAdapter(rssAdapter);
			
			// Stored rows are shown first, then the service is asked for a forced refresh.
			loadArticlesFromProvider(currentChannel);
			
			refreshArticles(currentChannel, true);
			
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			// ISFIRSTLAUNCH is read again here because it is cleared only now, after the help
			// screen has been started.
			if(sfMiscPrefs.getBoolean(ISFIRSTLAUNCH, true))
			{
				
				Intent helpIntent = new Intent(getApplication(), HelpViewActivity.class);
				startActivity(helpIntent);
				
				Editor editor2 = sfMiscPrefs.edit();
				editor2.putBoolean(ISFIRSTLAUNCH, false);
				editor2.commit();
			}
			
			try {
				String pkg = getPackageName();
				String versionNumber = getPackageManager().getPackageInfo(pkg, 0).versionName;
				GASessionManager.getInstance().trackEvent("ChannelView","Version",versionNumber,1);
			} catch(Exception e) {
				GASessionManager.getInstance().trackEvent("ChannelView","Version","NA",1);
			}
		
			GASessionManager.getInstance().trackPageView("ChannelView");	
			// Both run once per onCreate.
			displayRatingOrSharingDialog();
			
			forceChangeUpdateFreq();
	}
	
	/**
	 * Article view results update the list; any other request code is offered to the scan parser,
	 * which returns null for results that are not scans. Every result is also passed to
	 * authorizeCallback, which the SDK login started in sendToFaceBook needs to finish.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ARTICLEVIEWACTIVITY)
		{
			if(resultCode == RESULT_OK)
			{
				updateListWithArtcicleViewResult(data);
			}
		}
		else
		{
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	    	if(scanResult != null)
	    	{
	    		if(scanResult.getContents() != null)
	    		{	
	    			String scanResultString = scanResult.getContents();
	    			// Scanned text starting with http goes to PinMarkletActivity as a link;
	    			// anything else is searched.
	    			if(scanResultString.startsWith("http")) {
	    				Intent pinMarkletIntent = new Intent(getApplication(), PinMarkletActivity.class);
    					pinMarkletIntent.setType("text/plain");
    					pinMarkletIntent.putExtra(Intent.EXTRA_TEXT, scanResultString);
    					startActivity(pinMarkletIntent);
	    			}
	    			else {
	    				Intent searchIntent = new Intent(getApplication(), ScanResultSearchActivity.class);
	    				searchIntent.putExtra("SCANRESULTSTRING", scanResultString);
	    		        startActivity(searchIntent);
	    			}	
	    		}
	    	}
		}
		
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Applies up to five id lists from ArticleViewActivity or an ARTICLEVIEWRESULT broadcast. Each
	 * array is read only when its boolean flag is set. Matching is a nested loop, list size times
	 * id count, stopping at the first match for each article.
	 */
	private void updateListWithArtcicleViewResult(Intent data) {

		boolean isReadPresent = data.getBooleanExtra("ISREADPRESENT", false);
		if(isReadPresent)
		{
			long[] tmpIsReadIds = data.getLongArrayExtra("READARTICLES");
			// An iterator is used because, when only unread pins are shown, read ones are removed
			// from the list during the walk; when all are shown they are only marked read.
			Iterator<Article> artcileListIter = articles.iterator();
			while(artcileListIter.hasNext())
			{
				Article currArticle = artcileListIter.next();
				for(int j = 0; j < tmpIsReadIds.length; ++j)
				{
					if(currArticle.getArticleId() == tmpIsReadIds[j])
					{
						if(isShowRead)
							currArticle.setIsRead(1);
						else
							artcileListIter.remove();
						break;
					}
				}
			}
		}
		
		// Liked and unliked ids only change flags, so index loops suffice; unliked runs after
		// liked, so an id in both lists ends up not liked.
		boolean isLikedPresent = data.getBooleanExtra("ISLIKEDPRESENT", false);
		if(isLikedPresent)
		{
			long[] tmpIsLikedIds = data.getLongArrayExtra("LIKEDARTICLES");
			for(int i = 0; i < articles.size(); ++i)
			{
				for(int j = 0; j < tmpIsLikedIds.length; ++j)
				{
					if(articles.get(i).getArticleId() == tmpIsLikedIds[j])
					{
						articles.get(i).setIsLiked(1);
						break;
					}
				}
			}
		}
		
		boolean isUnLikedPresent = data.getBooleanExtra("ISUNLIKEDPRESENT", false);
		if(isUnLikedPresent)
		{
			long[] tmpIsUnLikedIds = data.getLongArrayExtra("UNLIKEDARTICLES");
			for(int i = 0; i < articles.size(); ++i)
			{
				for(int j = 0; j < tmpIsUnLikedIds.length; ++j)
				{
					if(articles.get(i).getArticleId() == tmpIsUnLikedIds[j])
					{
						articles.get(i).setIsLiked(0);
						break;
					}
				}
			}
		}
		
		// Same order for saving: an id in both the saved and unsaved lists ends up not saved.
		boolean isSavedPresent = data.getBooleanExtra("ISSAVEDPRESENT", false);
		if(isSavedPresent)
		{
			long[] tmpIsSavedIds = data.getLongArrayExtra("SAVEDARTICLES");
			for(int i = 0; i < articles.size(); ++i)
			{
				for(int j = 0; j < tmpIsSavedIds.length; ++j)
				{
					if(articles.get(i).getArticleId() == tmpIsSavedIds[j])
					{
						articles.get(i).setIsSaved(1);
						break;
					}
				}
			}
		}
		
		boolean isUnSavedPresent = data.getBooleanExtra("ISUNSAVEDPRESENT", false);
		if(isUnSavedPresent)
		{
			long[] tmpIsUnSavedIds = data.getLongArrayExtra("UNSAVEDARTICLES");
			for(int i = 0; i < articles.size(); ++i)
			{
				for(int j = 0; j < tmpIsUnSavedIds.length; ++j)
				{
					if(articles.get(i).getArticleId() == tmpIsUnSavedIds[j])
					{
						articles.get(i).setIsSaved(0);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Starts a LoadArticlesTask, or, while one is still running with isLoading set, only sets
	 * isMissedLoading so that task's onPostExecute or onCancelled loads again afterward. Honeycomb
	 * and newer use the thread pool executor, since plain execute runs tasks one at a time there
	 * and would queue this load behind the other tasks.
	 */
	@SuppressLint("NewApi")
	private void loadArticlesFromProvider(String channelName)
	{
		// Both parts must hold to refuse. onPostExecute clears isLoading before calling back here
		// while its own status is not yet FINISHED, so its follow-up load is still accepted.
		if((loadArticlesTask != null && !loadArticlesTask.getStatus().equals(Status.FINISHED)) && isLoading)
		{
			isMissedLoading = true;
		}
		else
		{
			pBarDownload.setVisibility(View.VISIBLE);
			
			loadArticlesTask = new LoadArticlesTask();
			if(Utilities.isHoneyCombOrUp())
				loadArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channelName);
			else
				loadArticlesTask.execute(channelName);
			
			isMissedLoading = false;
		}
	}

	/**
	 * Cancels the new-pins notification and redraws the grid each time the activity returns to the
	 * front.
	 */
	@Override
    public void onResume() {

		notificationManager.cancel(RSSReaderService.NOTIFICATION_ID);
		
		notifyListviewOfChange();
		
		super.onResume();
	}

	
	/**
	 * Recycles the list's bitmaps, unregisters the receiver registered in onCreate and balances
	 * the activity count raised there.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		clearBitmaps();
		unregisterReceiver(receiver);
		
		GASessionManager.decrementActivityCount();
	}

	/**
	 * Saves the current channel for the next onCreate and calls GASessionManager's dispatch.
	 */
	@Override
	protected void onPause() {
		
		Editor editor = sfMiscPrefs.edit();
        editor.putString(CURRCHANNELSAVED, currentChannel);
        editor.commit();
		
		GASessionManager.getInstance().dispatch();
		
		super.onPause();
	}
	
	/**
	 * Recycles every article image in the list. Callers then clear the list and notify the
	 * adapter, so the grid stops drawing recycled bitmaps. An exception for one item is logged and
	 * the loop goes on.
	 */
	private void clearBitmaps()
	{
		for(int i = 0; i < articles.size();++i)
   		{
   			try {
				if(articles.get(i).getArticleImage() != null)
					articles.get(i).getArticleImage().recycle();
				}
   			catch(NullPointerException e) {
   				Log.e("RSS Activity clearBitmaps Nullpointer Exception", e.toString());
   				e.printStackTrace();
   			} catch (IndexOutOfBoundsException e) {
				Log.e("RSS Activity  readArticleImages Indexoutofbounds Exception", e.toString());
				e.printStackTrace();
			}
   		}
		
		System.gc();
	}
	
	/**
	 * Reads up to maxLoad rows of a channel, newest first, on a background thread. Each row
	 * becomes an Article in tmpArticles; those with an image are also published and appended to
	 * articles on the UI thread, so the grid grows while the cursor is read.
	 */
	@SuppressLint("NewApi")
	private class LoadArticlesTask extends AsyncTask<String, Article, Void>
	{
		private ContentResolver cr = null;
		private Cursor cc = null;
		
		@Override
		protected Void doInBackground(String... channelName) {

			isLoading = true;
			
			// tmpArticles holds only this load's rows, so CheckImagesTask later looks only at
			// them.
			tmpArticles.clear();
			
			cr = getContentResolver();
			
			// The channel name is quoted with sqlEscapeString. With a non-empty list only rows
			// newer than the first list entry's pubTime are fetched, so a reload after
			// NEW_ARTICLE_FOUND adds just new rows; an empty list gets the whole channel.
			String where = "channelName = " + DatabaseUtils.sqlEscapeString(channelName[0]);
			if(!isShowRead)
				where += (" AND isRead = 0");
			if(!articles.isEmpty())
				where += (" AND pubTime > " + Long.toString(articles.get(0).getPubTime()));
			try
			{
				// The row cap travels as the URI query parameter QUERY_PARAMETER_LIMIT=150 for the
				// provider to apply.
				Uri cp = RSSReaderProvider.CONTENT_URI.buildUpon()
						.appendQueryParameter("QUERY_PARAMETER_LIMIT", String.valueOf(maxLoad))
						.build();
				
				cc = cr.query(cp , null, where, null, "pubTime DESC");
			}
			catch(Exception e)
			{
				Log.e("RSS Activity  Cursor query Exception", e.toString());
				e.printStackTrace();
			}
			
			// If cancelled before reading, the cursor is closed unread; inside the loop
			// cancellation is checked again before each row.
			if(isCancelled())
			{
				cc.close();
			}
			else
			{
				try
				{
					if (cc.moveToFirst())
					{
						try
						{
							do
					   	   	{
								try
								{
									if(isCancelled())
									{
										cc.close();
										return null;
									}
									
									String feedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
									String title = cc.getString(RSSReaderProvider.TITLE_COLUMN);
									String summary = cc.getString(RSSReaderProvider.SUMMARY_COLUMN);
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
									
									
		
									Article article = new Article(
											articleId, 
											feedName, 
											title,
											summary, 
											null, 
											pubDate,
											imgLink,
											url,
											hasImage,
											pubTime,
											isRead,
											isLiked,
											isSaved,
											dndTime);
									
									tmpArticles.add(article);
									
									// Only rows with an image are shown now; the rest wait in
									// tmpArticles until CheckImagesTask finds their ids among
									// downloaded images.
									if(article.getHasImage() == 1)
										publishProgress(article);
							   }
							   catch(Exception e)
							   {
								   Log.e("RSS Activity  loadArticleImages Cursor1 Exception", e.toString());
								   e.printStackTrace();
							   }
					   }while(cc.moveToNext());
						}
						catch(Exception e)
						{
							Log.e("RSS Activity  loadArticleImages Cursor2 Exception", e.toString());
							e.printStackTrace();
						}
					}
				}
				catch(Exception e)
				{
					Log.e("RSS Activity  loadArticleImages Cursor3 Exception", e.toString());
					e.printStackTrace();
				}
				
				cc.close();
			}
			
			return null;
		}	
			
		/**
		 * Runs on the UI thread, which keeps every change to articles on that thread.
		 */
		@Override
		protected void onProgressUpdate(Article... imgArticle) {
			
			super.onProgressUpdate(imgArticle);
			
			try
			{
				articles.add(imgArticle[0]);
				notifyListviewOfChange();
			}
			catch(Exception e)
			{
				Log.e("RssActivity  progressUpdate Exception", e.toString());
				e.printStackTrace();
			}
		}
		
		/**
		 * Saves the loaded list through Utilities.writeLoadedArticles, clears isLoading and hides
		 * the progress bar unless the service is still refreshing. A pending channel switch takes
		 * priority over a missed load; then a CleanCurrentChannelTask starts unless one is still
		 * running.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if(!articles.isEmpty())
				Utilities.writeLoadedArticles(getApplication(), articles);
			
			// Cleared before the reloads below so loadArticlesFromProvider accepts them.
			isLoading = false;
			
			if(!RSSReaderService.isRefreshing)
				pBarDownload.setVisibility(View.INVISIBLE);
			
			if(isChannelChanged)
			{
				// The switch is applied only when the service and the image check are idle too;
				// otherwise their own completion handlers apply it.
				if(RSSReaderService.isRefreshing == false && isCheckingImages == false)
				{
					isChannelChanged = false;
					
					clearBitmaps();
		       		articles.clear();
		      		notifyListviewOfChange();
					loadArticlesFromProvider(currentChannel);
					refreshArticles(currentChannel, false);
				}
			}		
			else
				if(isMissedLoading)
				{
					// A missed load reloads the whole channel from an empty list.
					isMissedLoading = false;
					
					clearBitmaps();
		       		articles.clear();
		      		notifyListviewOfChange();
					loadArticlesFromProvider(currentChannel);
				}
			
			if(cleanCurrentChannelTask == null || cleanCurrentChannelTask.getStatus().equals(Status.FINISHED))
			{
				cleanCurrentChannelTask = new CleanCurrentChannelTask();
				if(Utilities.isHoneyCombOrUp())
					cleanCurrentChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					cleanCurrentChannelTask.execute();
			}
			
		}
		
		/**
		 * Reached after cancel from a channel switch. Same hand-off as onPostExecute, but a missed
		 * load here keeps the list and so fetches only rows newer than its first entry; no cleanup
		 * task starts and the progress bar is left as it is.
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			isLoading = false;
			
			if(isChannelChanged)
			{
				if(RSSReaderService.isRefreshing == false && isCheckingImages == false)
				{
					isChannelChanged = false;
					
					clearBitmaps();
		       		articles.clear();
		      		notifyListviewOfChange();
					loadArticlesFromProvider(currentChannel);
					refreshArticles(currentChannel, false);
				}
			}		
			else
				if(isMissedLoading)
				{
					isMissedLoading = false;
					notifyListviewOfChange();
					loadArticlesFromProvider(currentChannel);
				}
		}
	}
	
	/**
	 * Starts RSSReaderService for the channel if forced, if the stored last refresh time is more
	 * than minRefreshInterval minutes old, or if a listed article has hasImage 0 and an image link
	 * other than NOIMAGE. A channel with no stored time reads 0, so its first call always
	 * refreshes.
	 */
	private void refreshArticles(final String channelName, boolean isForceRefresh)
	{
		long lastRefreshTime = sfChnlRefreshTime.getLong(channelName, 0);
		
		boolean isHasImagesToDownload = false;
		for(int i = 0; i < articles.size(); ++i)
		{
			if(articles.get(i).getHasImage() == 0 && !articles.get(i).getImgLink().equalsIgnoreCase("NOIMAGE"))
			{
				isHasImagesToDownload = true;
				break;
			}
			
		}
		
		if ((System.currentTimeMillis() - lastRefreshTime) > minRefreshInterval*60*1000 || isForceRefresh || isHasImagesToDownload == true)
		{
			pBarDownload.setVisibility(View.VISIBLE);
			
			Intent refreshIntent = new Intent(this, RSSReaderService.class);
			refreshIntent.putExtra(CHANNELNAME, channelName);
			startService(refreshIntent);
		}
	}
	
	/**
	 * Builds one channel tab. lParams is shared by every tab and set to the same margins on each
	 * call.
	 */
	private TextView addTextView(final String channelName)
 	{
 		lParams.setMargins(tvScrollBarMargin, 0, tvScrollBarMargin, 0);
 		final TextView tvChannelName = new TextView(this);
 		tvChannelName.setText(channelName);
 		tvChannelName.setGravity(Gravity.CENTER);
 		tvChannelName.setLayoutParams(lParams);
 		if(Utilities.checkScalingOrSpecialDevice(getApplication()))
 			tvChannelName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
 		else
 			tvChannelName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
 		tvChannelName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
 		tvChannelName.setTextColor(Color.LTGRAY);
 		tvChannelName.setClickable(true);
 		// A tab tap re-enables the old tab, highlights and centers the new one, and loads and
 		// refreshes it if nothing else runs. Otherwise the switch is recorded in isChannelChanged,
 		// the service gets a CANCELREFRESH broadcast and the load task is cancelled; the
 		// completion handlers then load the new channel.
 		tvChannelName.setOnClickListener(new OnClickListener()
 		{
 			@Override
 			public void onClick(View arg0) {
 				
 				TextView tvOldChannelName = (TextView)channelList.getChildAt(currentChnlPos);
 				tvOldChannelName.setTextColor(Color.LTGRAY);
        		tvOldChannelName.setEnabled(true);
 				
        		tvChannelName.setTextColor(Color.parseColor("#FFE7BA"));
        		tvChannelName.setEnabled(false);
 				currentChannel = tvChannelName.getText().toString();
 				currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
 				
 				hsView.scrollTo((tvChannelName.getLeft() + tvChannelName.getRight())/2 - hsView.getWidth()/2, tvChannelName.getTop());
 														
 				if((RSSReaderService.isRefreshing == false && isCheckingImages == false) && isLoading == false)
 				{
 					clearBitmaps();
		       		articles.clear();
		      		notifyListviewOfChange();
					loadArticlesFromProvider(currentChannel);
					
					refreshArticles(currentChannel, false);
 				}
 				else
 				{
 					isChannelChanged = true;
 					getApplication().sendBroadcast(new Intent(CANCELREFRESH));
 					// cancel(true) may interrupt the background thread; doInBackground also checks
 					// isCancelled before each row.
 					loadArticlesTask.cancel(true);
 				}
 				
 				GASessionManager.getInstance().trackEvent("ChannelView","HSScrollView",currentChannel,1);
 			}	
 		});
 		
 		return tvChannelName;
 	}
	
	/**
	 * Handles the service's broadcasts and in-app notices. NEW_ARTICLE_FOUND without
	 * DOWNLOAD_COMPLETE loads rows newer than the list's first entry; with it, a pending channel
	 * switch is applied, or the ids of newly downloaded images are checked against tmpArticles.
	 */
	public class ArticleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equalsIgnoreCase("NEW_ARTICLE_FOUND"))
			{	
				if(intent.getBooleanExtra("DOWNLOAD_COMPLETE", false))
				{
					if(isChannelChanged)
					{
						// The pending switch runs only if no load or image check is active;
						// otherwise their completion applies it.
						if(isLoading == false && isCheckingImages == false)
						{
							isChannelChanged = false;
							
							clearBitmaps();
				       		articles.clear();
				      		notifyListviewOfChange();
							loadArticlesFromProvider(currentChannel);
							refreshArticles(currentChannel, false);
						}
					}
					else
	    			{
						if(intent.getBooleanExtra("IMAGESDOWNLOADED", false))
		    			{
							// With images downloaded, the ids present are checked against
							// tmpArticles; with none, only the progress bar is hidden.
							if(intent.getBooleanExtra("ISIMAGESPRESENT", false))
							{
								long[] articleIds = intent.getLongArrayExtra("IMAGEARTICLEIDS");
								checkImagesDownloaded(articleIds);
							}
			    			else
			    				pBarDownload.setVisibility(View.INVISIBLE);
		    			}
	    			}
				}
				else
				{
					loadArticlesFromProvider(currentChannel);
				}
			}
    		else
    		{
    			if(intent.getAction().equalsIgnoreCase("ARTICLEVIEWRESULT"))
    			{
    				updateListWithArtcicleViewResult(intent);
    			}
    			else if(intent.getAction().equalsIgnoreCase("CURRCHANNELSCHANGED"))
    			{
    				// The channel list was edited elsewhere, so the tabs are rebuilt.
    				updateCurrentChannelList();
    			}
    			else if(intent.getAction().equalsIgnoreCase("PINTERESTLOGGEDIN")) {
    				
    				// After a login a forced refresh runs only when the current channel is home
    				// feed, compared without case.
    				if(currentChannel.equalsIgnoreCase("home feed"))
    					refreshArticles(currentChannel, true);
    			}
    		}
		}
	}
	
	@SuppressLint("NewApi")
	public void checkImagesDownloaded(long[] articleIds)
	{
		// Only one image check runs at a time. Article ids arriving while one is running are
		// kept, and checked when it ends.
		if(checkImagesTask == null || checkImagesTask.getStatus().equals(Status.FINISHED))
		{
			checkImagesTask = new CheckImagesTask();
			if(Utilities.isHoneyCombOrUp())
				checkImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articleIds);
			else
				checkImagesTask.execute(articleIds);
		}
		else
		{
			// Pending ids are appended: [4, 7] plus [9] gives [4, 7, 9]. Duplicates are kept; a
			// repeated id does nothing extra, since the task skips articles whose hasImage is
			// already 1.
			long[] ids = Arrays.copyOf(pendingImageIds, pendingImageIds.length + articleIds.length);
			System.arraycopy(articleIds, 0, ids, pendingImageIds.length, articleIds.length);
			pendingImageIds = ids;
		}
	}
	
	/**
	 * For each article of the last load still without an image whose id is in the given array,
	 * sets hasImage to 1 and publishes it, so onProgressUpdate appends it to the grid. Later
	 * checks skip the article because its hasImage is now 1, so it is added only once.
	 */
	private class CheckImagesTask extends AsyncTask<long[], Article, Void>
	{

		@Override
		protected Void doInBackground(long[]... articleIds) {

			isCheckingImages = true;
			
			Iterator<Article> artcileListIter = tmpArticles.iterator();
			while(artcileListIter.hasNext()) {
				
				try {
					Article article = artcileListIter.next();
					if(article.getHasImage() == 0)
						for(int j = 0; j < articleIds[0].length; ++j)
							if(article.getArticleId() == articleIds[0][j])
							{
								article.setHasImage(1);
								publishProgress(article);
								break;
							}
				} catch (Exception e) {
					Log.e("Check Images Iterator Exception", e.toString());
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Article... imgArticle) {
			
			super.onProgressUpdate(imgArticle);
			
			try
			{
				articles.add(imgArticle[0]);
				notifyListviewOfChange();
			}
			catch(Exception e)
			{
				Log.e("Check Images Progressupdate Exception", e.toString());
				e.printStackTrace();
			}
		}
		
		/**
		 * Clears isCheckingImages and hides the progress bar unless the service is still loading
		 * images, then applies a pending channel switch if the rest is idle, or else runs the
		 * queued ids.
		 */
		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			if(!RSSReaderService.isLoadingImages)
				pBarDownload.setVisibility(View.INVISIBLE);
			
			isCheckingImages = false;
			
			if(isChannelChanged && (RSSReaderService.isRefreshing == false) && (isLoading == false))
			{
				isChannelChanged = false;
				
				clearBitmaps();
	       		articles.clear();
	      		notifyListviewOfChange();
				loadArticlesFromProvider(currentChannel);
				refreshArticles(currentChannel, false);
			}
			else if(pendingImageIds.length > 0)
			{
				// The pending array is swapped out first, and the field set to null because this
				// task's status becomes FINISHED only after onPostExecute returns; otherwise
				// checkImagesDownloaded would queue the ids again.
				long[] ids = pendingImageIds;
				pendingImageIds = new long[0];
				checkImagesTask = null;
				checkImagesDownloaded(ids);
			}
		}
	}
	
	// Removes the unsaved articles past the newest 2*maxLoad of the current channel, with their cached images
	private class CleanCurrentChannelTask extends AsyncTask<Void, Void, Void>
	{
		private ContentResolver cr = null;
		private Cursor cc2 = null;
		/**
		 * Queries the current channel's unsaved rows newest first with the limit value "300,150",
		 * offset before count, and for each deletes the image file named after the article id plus
		 * .jpg and then the row. One run removes at most maxLoad rows; an empty result returns at
		 * once.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			File path = Utilities.getStorageDir(getApplication(), false);
	
			cr = getContentResolver();
			String queryLimit = String.valueOf(maxLoad);
			String queryOffset = String.valueOf(2*maxLoad);
			String where = "channelName = " + DatabaseUtils.sqlEscapeString(currentChannel) + " AND isSaved = 0";
			try
			{
				Uri cp = RSSReaderProvider.CONTENT_URI.buildUpon()
						.appendQueryParameter("QUERY_PARAMETER_LIMIT", queryOffset + "," + queryLimit)
						.build();
				cc2 = cr.query(cp, null, where , null, "pubTime DESC");
			
				if(!cc2.moveToFirst())
				{
					cc2.close();
					return null;
				}
			}
			catch(Exception e)
			{
				Log.e("CleanCurrentChannel Cursor2 Exception", e.toString());
				e.printStackTrace();
				return null;
			}
			
			try
			{
				do
		   		{
					try
					{
						long articleId =  cc2.getLong(RSSReaderProvider.ARTICLEID_COLUMN);

						//delete the file
						File imgFile = new  File(path, Long.toString(articleId) + ".jpg");
						// delete returns false for a missing file, and the row is still deleted.
						imgFile.delete();
						
						String where2 = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleId));
						cr.delete(RSSReaderProvider.CONTENT_URI, where2, null);
						
					}
					catch (Exception e)
					{
						Log.e("CleanCurrentChannel File Delete Exception", e.toString());
						e.printStackTrace();
					}
				}while(cc2.moveToNext());
			}
			catch(Exception e)
			{
				Log.e("CleanCurrentChannel Cursor1 Exception", e.toString());
				e.printStackTrace();
			}
			
			try
			{
				cc2.close();
			}
			catch(Exception e)
			{
				Log.e("CleanCurrentChannel Cursor2 Exception", e.toString());
				e.printStackTrace();
			}
			
			return null;
		}
	
	}
	
	/**
	 * Shows the empty-list message when articles is empty, hides it otherwise, then tells the
	 * adapter to redraw.
	 */
	private void notifyListviewOfChange()
	{
		if(articles.isEmpty())
			tvEmptyListview.setVisibility(View.VISIBLE);
		else
			tvEmptyListview.setVisibility(View.GONE);
		rssAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Turns horizontal flings on the grid into moves to the next or previous channel. The refresh
	 * of the new channel waits 3 seconds and is rescheduled on each fling, so quick swipes refresh
	 * only the channel where they stop.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {
		
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {

				refreshArticles(currentChannel, false);
			}
		};
				
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Flings that stray more than REL_SWIPE_MAX_OFF_PATH pixels vertically are
				// ignored. A fling counts when it travels more than REL_SWIPE_MIN_DISTANCE
				// horizontally faster than REL_SWIPE_THRESHOLD_VELOCITY; at 160 dpi a 100 px move
				// at 500 px/s switches channel.
				if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					TextView tvChannelName = (TextView)channelList.getChildAt(currentChnlPos);
					
			       	int indx = Utilities.searchStringArray(channelNames, currentChannel);
					// At the last channel a right-to-left swipe does nothing, and at the first a
					// left-to-right one does nothing.
					if(indx != (channelNames.length - 1)){
						tvChannelName.setTextColor(Color.LTGRAY);
						tvChannelName.setEnabled(true);
						
						currentChnlPos = indx + 1;
						currentChannel = channelNames[currentChnlPos];
						
						tvChannelName = (TextView)channelList.getChildAt(currentChnlPos);
						tvChannelName.setTextColor(Color.parseColor("#FFE7BA"));
		        		tvChannelName.setEnabled(false);
		        		
		        		hsView.scrollTo((tvChannelName.getLeft() + tvChannelName.getRight())/2 - hsView.getWidth()/2, tvChannelName.getTop());
						
		        		if((RSSReaderService.isRefreshing == false && isCheckingImages == false) && isLoading == false)
						{
							handler.removeCallbacks(runnable);
							
							clearBitmaps();
				       		articles.clear();
				      		notifyListviewOfChange();
							loadArticlesFromProvider(currentChannel);
		        		
							handler.postDelayed(runnable, 3000); // Wait for 3 seconds and then refresh
							
						}
						else
						{
		 					isChannelChanged = true;
		 					getApplication().sendBroadcast(new Intent(CANCELREFRESH));
		 					loadArticlesTask.cancel(true);
						}
					}
				}
				// left to right swipe
				else if  (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					TextView tvChannelName = (TextView)channelList.getChildAt(currentChnlPos);
					int indx = Utilities.searchStringArray(channelNames, currentChannel);
					if(indx != 0){
						
						tvChannelName.setTextColor(Color.LTGRAY);
						tvChannelName.setEnabled(true);
						
						currentChnlPos = indx - 1;
						currentChannel = channelNames[currentChnlPos];
						
						tvChannelName = (TextView)channelList.getChildAt(currentChnlPos);
						tvChannelName.setTextColor(Color.parseColor("#FFE7BA"));
		        		tvChannelName.setEnabled(false);
		        		
		        		hsView.scrollTo((tvChannelName.getLeft() + tvChannelName.getRight())/2 - hsView.getWidth()/2, tvChannelName.getTop());
			        	
						if((RSSReaderService.isRefreshing == false && isCheckingImages == false) && isLoading == false)
						{
							handler.removeCallbacks(runnable);
							
							clearBitmaps();
			       			articles.clear();
			      			notifyListviewOfChange();
							loadArticlesFromProvider(currentChannel);
		        		
			        		handler.postDelayed(runnable, 3000); // Wait for 3 seconds and then refresh
			        		
						}
						else
						{
		 					isChannelChanged = true;
		 					getApplication().sendBroadcast(new Intent(CANCELREFRESH));
		 					loadArticlesTask.cancel(true);
						}
					}		
				}
			} catch (Exception e) {
				 
				// Any exception inside the swipe handling is logged; the tracking below then runs
				// for each fling not rejected as off-path, switched or not.
				Log.e("RSS Activity onFling Exception", e.toString());
				e.printStackTrace();
			}
			
			GASessionManager.getInstance().trackPageView("ChannelView");
			GASessionManager.getInstance().trackEvent("ChannelView","Fling","ChannelFling",1);
			// Returning false leaves the event unconsumed.
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {

			return super.onDown(e);
		}
	}
	
	/**
	 * Rebuilds every tab from the current channel list. If the current channel is gone, the first
	 * becomes current and is reloaded and refreshed; otherwise the list stays and only the tab
	 * index changes. The centering runnable is reposted, replacing any pending one.
	 */
	private void updateCurrentChannelList()
	{
		channelList.removeAllViews();
		channelNames = ChannelListActivity.getCurrentChannels(this);
		for(int i = 0; i < channelNames.length; ++i)
       	{
			TextView tvChannelName = addTextView(channelNames[i]);
       		
			channelList.addView(tvChannelName);
       	}
		
		currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
		
		if(currentChnlPos == -1)
		{
			currentChnlPos = 0;
			currentChannel = channelNames[currentChnlPos];
			
			clearBitmaps();
       		articles.clear();
      		notifyListviewOfChange();
			loadArticlesFromProvider(currentChannel);
			refreshArticles(currentChannel, false);
		}
	       	
		TextView tvChannelName = (TextView)channelList.getChildAt(currentChnlPos);
    	tvChannelName.setTextColor(Color.parseColor("#FFE7BA"));
		tvChannelName.setEnabled(false);
    	
       	channelScrollHandler.removeCallbacks(channelScrollRunnable);
       	channelScrollHandler.postDelayed(channelScrollRunnable, 1000);
	}
	
	/**
	 * The first call only records the time. After that, once more than 7 days (604,800,000 ms,
	 * within int range) have passed, the rating and share prompts take turns by ISSHARELASTSHOWN.
	 * A prompt turned off is skipped, but the time and the turn still advance, so with rating off
	 * the share prompt appears at least 14 days apart.
	 */
	public void displayRatingOrSharingDialog() {
		
		if(sfMiscPrefs.getBoolean(ISFIRSTWITHRATING, true))
		{
			Editor editor = sfMiscPrefs.edit();
        	editor.putBoolean(ISFIRSTWITHRATING, false);
        	editor.putLong(RATINGSHOWNTIME, System.currentTimeMillis());
            editor.commit();
		}
		else
		{
			long lastRatingShownTime = sfMiscPrefs.getLong(RATINGSHOWNTIME, 0);
			if ((System.currentTimeMillis() - lastRatingShownTime) > 7*24*60*60*1000)
        	{
        		if(sfMiscPrefs.getBoolean(ISSHARELASTSHOWN, true))
        		{
        			if(!sfMiscPrefs.getBoolean(ISRATINGSHOWNEVER, false))
        				createRatingDialog();
        			Editor editor = sfMiscPrefs.edit();
                	editor.putLong(RATINGSHOWNTIME, System.currentTimeMillis());
                	editor.putBoolean(ISSHARELASTSHOWN, false);
            		editor.commit();
        		}
        		else
        		{
        			if(!sfMiscPrefs.getBoolean(ISSHARESHOWNEVER2, false))
    					createShareDialog();
        			Editor editor = sfMiscPrefs.edit();
                	editor.putLong(RATINGSHOWNTIME, System.currentTimeMillis());
                	editor.putBoolean(ISSHARELASTSHOWN, true);
                	editor.commit();
        		}
        	}
		}
	}
	
	/**
	 * Non-cancelable dialog: Rate Now opens the store chosen by Utilities.getMarket and sets
	 * ISRATINGSHOWNEVER, Later only closes it, and the third button is hidden. The default case
	 * uses the same target as the second market case.
	 */
	public void createRatingDialog()
    {
    	final Dialog adRateUs = new Dialog(this, R.style.NoTitleBorderDialog);
    	adRateUs.setCancelable(false); //User must press cancel	
    	adRateUs.setContentView(R.layout.custalertdialog);
        ((TextView) adRateUs.findViewById(R.id.tvAppName)).setText("Please Rate Us!");
        ((TextView) adRateUs.findViewById(R.id.tvMessage)).setText("If you like PinHog, kindly give us a 5 star rating!");
        Button bRate = (Button) adRateUs.findViewById(R.id.bPostitive);
        bRate.setText("Rate Now");
        bRate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				switch(Utilities.getMarket())
				{
					case AndroidMarket:
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getString(R.string.AndroidMarket)));
						break;
					case AmazonMarket:
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getString(R.string.AmazonMarket)));
						break;
					case BarnesMarket:
						// This market case uses its own action with the product number as an extra
						// instead of a URI.
						intent.setAction("com.bn.sdk.shop.details");
						intent.putExtra("product_details_ean", getString(R.string.BarnesEAN));
						break;
					default:
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getString(R.string.AmazonMarket)));
						break;
				}
				startActivity(intent);
				Editor editor = sfMiscPrefs.edit();
	        	editor.putBoolean(ISRATINGSHOWNEVER, true);
	            editor.commit();
	            adRateUs.cancel();
			}
		});
        Button bLater = (Button) adRateUs.findViewById(R.id.bNeutral);
        bLater.setText("Later");
        bLater.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				adRateUs.cancel();
			}
		});
        
        Button bNever = (Button) adRateUs.findViewById(R.id.bNegative);
        bNever.setVisibility(View.GONE);
        
        adRateUs.show();
    }
	
	/**
	 * Share Now and Never both set ISSHARESHOWNEVER2; Never is hidden when appInstalledOrNot finds
	 * the package, leaving only Share Now and Later.
	 */
	public void createShareDialog()
    {
    	final Dialog adFbShare = new Dialog(this, R.style.NoTitleBorderDialog);
    	adFbShare.setCancelable(false); //User must press cancel	
    	adFbShare.setContentView(R.layout.custalertdialog);
        ((TextView) adFbShare.findViewById(R.id.tvAppName)).setText("Please Spread The Word!");
        ((TextView) adFbShare.findViewById(R.id.tvMessage)).setText("If you like PinHog, kindly spread the word via Facebook!");
        Button bFbShare = (Button) adFbShare.findViewById(R.id.bPostitive);
        bFbShare.setText("Share Now");
        bFbShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				sendToFaceBook();
				Editor editor = sfMiscPrefs.edit();
				editor.putBoolean(ISSHARESHOWNEVER2, true);
				editor.commit();
	            adFbShare.cancel();
			}
		});
        Button bLater = (Button) adFbShare.findViewById(R.id.bNeutral);
        bLater.setText("Later");
        bLater.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				adFbShare.cancel();
			}
		});
        Button bNever = (Button) adFbShare.findViewById(R.id.bNegative);
        bNever.setText("Never");
        bNever.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Editor editor = sfMiscPrefs.edit();
	        	editor.putBoolean(ISSHARESHOWNEVER2, true);
	            editor.commit();
	            adFbShare.cancel();	
			}
		});
        String packageName = "com.facebook.katana";
        if(Utilities.appInstalledOrNot(getApplication(), packageName) != null)
        	bNever.setVisibility(View.GONE);
         
        adFbShare.show();
    }
	
	/**
	 * With the native app installed, shares the link by ACTION_SEND to an explicit activity, where
	 * versionCode 91499 and above use the newer class name. Otherwise the SDK session is rebuilt
	 * from the stored token and expiry, and posting happens at once if it is valid or after
	 * authorize succeeds, which also stores the new token.
	 */
	private void sendToFaceBook() {

		String packageName = "com.facebook.katana";
		PackageInfo pInfo = null;
		if((pInfo = Utilities.appInstalledOrNot(getApplication(), packageName)) != null)
		{
			String className = "com.facebook.katana.ShareLinkActivity";
			if(pInfo.versionCode >= 91499)
				className = "com.facebook.katana.activity.composer.ImplicitShareIntentHandler";
			Intent fbIntent = new Intent(Intent.ACTION_SEND);
			fbIntent.setType("text/plain");
			fbIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			fbIntent.setClassName(packageName, className);
			fbIntent.putExtra(Intent.EXTRA_TEXT, "www.app.example");
			startActivity(fbIntent);
		}
		else
		{
			// Cleared first, so only the stored values, if any, can make the session valid; a null
			// token or 0 expiry means nothing is stored.
			facebook.setAccessToken(null);
	     	facebook.setAccessExpires(0);
			
             String fb_access_token = sfMiscPrefs.getString("FB_ACCESS_TOKEN", null);
	        	long fb_access_expires = sfMiscPrefs.getLong("FB_ACCESS_EXPIRES", 0);
	        	if(fb_access_token != null) {
		              facebook.setAccessToken(fb_access_token);
		            }
		            if(fb_access_expires != 0) {
		              facebook.setAccessExpires(fb_access_expires);
		            }
	        	
	        	if(!facebook.isSessionValid())
	        	{
	        		facebook.setAccessToken(null);
	        		facebook.setAccessExpires(0);
	        		
	        		// authorize finishes through onActivityResult, which passes every result to
	        		// authorizeCallback.
	        		facebook.authorize(RssActivity.this, new DialogListener() {
	                    @Override
	                    public void onComplete(Bundle values) {
	                    	
	                    	Editor editor = sfMiscPrefs.edit();
	                    	editor.putString("FB_ACCESS_TOKEN", facebook.getAccessToken());
	                    	editor.putLong("FB_ACCESS_EXPIRES", facebook.getAccessExpires());
	                    	editor.commit();
	                    	
	                    	editor = sharedPrefs.edit();
		    				editor.putBoolean(getResources().getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN), true);
		    				editor.commit();
	                        
	                        postToFacebook();
	                    }
	
	                    @Override
	                    public void onFacebookError(FacebookError e) { e.printStackTrace(); }
	
	                    @Override
	                    public void onError(DialogError e) { e.printStackTrace(); }
	
	                    @Override
	                    public void onCancel() {
	                    	
	                    	Editor editor = sharedPrefs.edit();
				        	editor.putBoolean(getResources().getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN), false);
				        	editor.commit();
	                    }
	                });
	        	}
	        	else
	        	{
	        		postToFacebook();
	        	}
		}
	}
	
	/**
	 * Callbacks for the feed dialog: errors are printed, completion and cancel do nothing.
	 */
	private class PostDialogListener implements DialogListener {
		@Override
        public void onComplete(Bundle values) { }

		@Override
		public void onFacebookError(FacebookError e) {

			e.printStackTrace();
		}

		@Override
		public void onError(DialogError e) {

			e.printStackTrace();
		}

		@Override
		public void onCancel() { }
    }
	
	/**
	 * Opens the SDK feed dialog with the link, redirect URI and an actions JSON object holding a
	 * name and link; if building the JSON fails, the dialog opens without actions.
	 */
	private void postToFacebook() {

        Bundle fbParams = new Bundle();
        fbParams.putString("link", "www.app.example");
        fbParams.putString("redirect_uri", "http://www.app.example");
       try {
    	   	fbParams.putString("actions", new JSONStringer().object()
    	   			.key("name").value("Get PinHog Free")
    	   			.key("link").value("http://www.app.example")
    	   			.endObject().toString());
       }
       catch (Exception e) { e.printStackTrace(); }
       facebook.dialog(RssActivity.this, "feed", fbParams, new PostDialogListener());
    }
	
	/**
	 * Runs once, guarded by ISCHANGEUPDATEFREQ: sets the update frequency preference to "6",
	 * overriding the stored choice that one time.
	 */
	private void forceChangeUpdateFreq() {

		if(sfMiscPrefs.getBoolean(ISCHANGEUPDATEFREQ, true))
		{
			Editor editor = sharedPrefs.edit();				
			editor.putString(getResources().getString(R.string.PREF_UPDATE_FREQ), "6");
			editor.commit();
			
			editor = sfMiscPrefs.edit();
			editor.putBoolean(ISCHANGEUPDATEFREQ, false);
			editor.commit();
		}
	}
	
	/**
	 * Builds the vertical popup with six items. Selections open MiscListViewActivity with
	 * MISCLISTVIEWTYPE 0, 1 or 2 for saved, liked and search, or the channel, preferences and info
	 * screens, each tracked as a menu event.
	 */
	public void createOverFlowMenu()
	{
	    ActionItem aiSaved = new ActionItem(MENU_SAVED, "Show Saved", getResources().getDrawable(R.drawable.ic_menu_save));		
		ActionItem aiLiked = new ActionItem(MENU_LIKED, "Show Liked", getResources().getDrawable(R.drawable.ic_menu_emoticons));
		ActionItem aiSearch = new ActionItem(MENU_SEARCH, "Search", getResources().getDrawable(R.drawable.ic_menu_search));
		ActionItem aiSources = new ActionItem(MENU_SOURCES, "Channels", getResources().getDrawable(R.drawable.ic_menu_database));
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, "Preferences", getResources().getDrawable(R.drawable.ic_menu_preferences));
		ActionItem aiInfo = new ActionItem(MENU_INFO, "Info/Help", getResources().getDrawable(R.drawable.ic_menu_info_details));
        
		quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
        
		quickAction.addActionItem(aiSaved);
        quickAction.addActionItem(aiLiked);
        quickAction.addActionItem(aiSearch);
        quickAction.addActionItem(aiSources);
        quickAction.addActionItem(aiPreferences);
        quickAction.addActionItem(aiInfo);
        
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				switch (actionId) {
					case MENU_SAVED:
					{
						Intent savedIntent = new Intent (getApplication(), MiscListViewActivity.class);
		       			savedIntent.putExtra("MISCLISTVIEWTYPE", 0);
		       			startActivity(savedIntent);
		       			
		       			GASessionManager.getInstance().trackEvent("ChannelView","Menu","Saved",1);
		       			
						break;
					}
					case MENU_LIKED:
					{
						Intent likedIntent = new Intent (getApplication(), MiscListViewActivity.class);
		       			likedIntent.putExtra("MISCLISTVIEWTYPE", 1);
		       			startActivity(likedIntent);
		       			
		       			GASessionManager.getInstance().trackEvent("ChannelView","Menu","Liked",1);
		       			
		       			break;
					}
					case MENU_SEARCH:
					{
						Intent searchIntent = new Intent (getApplication(), MiscListViewActivity.class);
		       			searchIntent.putExtra("MISCLISTVIEWTYPE", 2);
		       			startActivity(searchIntent);
		       			
		       			GASessionManager.getInstance().trackEvent("ChannelView","Menu","Search",1);
		       			
		       			break;
					}
					case MENU_SOURCES:
					{
						Intent channelIntent = new Intent(getApplication(), ChannelListActivity.class);
		       			startActivity(channelIntent);
		       			
		       			GASessionManager.getInstance().trackEvent("ChannelView","Menu","Channels",1);
		       			
		       			break;
					}
					case MENU_PREFERENCES: 
					{
						Intent prefIntent = new Intent(getApplication(), Preferences.class);
		       			startActivity(prefIntent);
		       			
		       			GASessionManager.getInstance().trackEvent("ChannelView","Menu","Preferences",1);
		       			
		       			break;
					}
					case MENU_INFO:
					{
						Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
		       			startActivity(infoIntent);
		       			
		       			GASessionManager.getInstance().trackEvent("ChannelView","Menu","Info",1);
		       			
		       			break;
					}
				}
			}
		});
	}
	
	/**
	 * Dismisses the popup so it does not stay shown across the configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		quickAction.dismiss();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The hardware menu key opens the same popup as the overflow button, anchored to that button,
	 * and is consumed; other keys go to the default handler.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        
        if (keyCode == KeyEvent.KEYCODE_MENU && 
                event.getAction() == KeyEvent.ACTION_UP) {
        	ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
        	quickAction.show(ibOverFlow);
            ret = true;
        } else
            ret = super.onKeyUp(keyCode, event);
        
        return ret;
    }
}
