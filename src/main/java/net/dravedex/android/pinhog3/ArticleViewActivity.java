/*
 * Shows pins as swipeable pages, one WebView per id passed in the LOADEDARTICLES extra, and acts
 * on the page in view: like, save, share, post to Facebook, tweet, set as wallpaper or open the
 * pin in ArticleWebViewActivity. Like, save and read changes stay in memory, as per-position flag
 * arrays plus lists of the ids changed in this session. They reach the provider and a result
 * intent only when upDateListAndProvider runs, which happens on back or on a tap of the logo or
 * app name. PageListner moves currentArticlePos and reloads the curr* fields that every share path
 * reads. Network work runs in AsyncTasks, and each kind is guarded so that only one instance runs
 * at a time.
 */
package net.dravedex.android.pinhog3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONStringer;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * The activity owns every piece of session state below, and its anonymous listeners and inner
 * classes read and write those fields directly on the UI thread, except where an AsyncTask's
 * doInBackground reads them.
 */
@SuppressLint({ "UseSparseArrays", "SetJavaScriptEnabled" })
public class ArticleViewActivity extends Activity {

	// Menu options
	private static final int MENU_SAVED = Menu.FIRST;
	// Action ids for the overflow QuickAction; createOverFlowMenu tags each ActionItem with one
	// and its click listener switches on the id, so every value must stay distinct.
	private static final int MENU_LIKED = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_SOURCES = Menu.FIRST + 3;
	private static final int MENU_PREFERENCES = Menu.FIRST + 4;
	private static final int MENU_INFO = Menu.FIRST + 5;
	private static final int MENU_TWITTER = Menu.FIRST + 6;
	private static final int MENU_WALLPAPER = Menu.FIRST + 7; 
	private static final int MENU_GOGGLES = Menu.FIRST + 8;

	// Constants
	public static final String ARTICLEVIEWRESULT = "ARTICLEVIEWRESULT";
	// Extra keys of the result intent built by upDateListAndProvider: each id array goes under its
	// own key next to a matching IS...PRESENT flag set to true, and neither is added when the list
	// is empty.
	public static final String READARTICLES = "READARTICLES";
	public static final String LIKEDARTICLES = "LIKEDARTICLES";
	public static final String OFFLINEMODE = "OFFLINEMODE";
	public static final String SAVEDARTICLES = "SAVEDARTICLES";
	public static final String UNLIKEDARTICLES = "UNLIKEDARTICLES";
	public static final String UNSAVEDARTICLES = "UNSAVEDARTICLES";
	public static final String SOURCENAME = "SOURCENAME";
	public static final String ARTICLEURL = "ARTICLEURL";
	public static final String ISLIKEDPRESENT = "ISLIKEDPRESENT";
	public static final String ISREADPRESENT = "ISREADPRESENT";
	public static final String ISSAVEDPRESENT = "ISSAVEDPRESENT";
	public static final String ISUNLIKEDPRESENT = "ISUNLIKEDPRESENT";
	public static final String ISUNSAVEDPRESENT = "ISUNSAVEDPRESENT";
	// Keys under which the Facebook token and its expiry are stored in the MISCSAVEDPREFS file and
	// read back by initializeAndPostToFB.
	public static final String FB_ACCESS_TOKEN = "FB_ACCESS_TOKEN";
	public static final String FB_ACCESS_EXPIRES = "FB_ACCESS_EXPIRES";
	public static final String ISSHOWSHAREHELP = "ISSHOWSHAREHELP";
	// Key of the persisted saved-pin count that onCreate loads into numSavedArticles and
	// upDateListAndProvider writes back.
	public static final String NUMSAVEDARTICLES = "NUMSAVEDARTICLES";
	// Request code used when OpenPinLink starts ArticleWebViewActivity for a result.
	public static final int ARTICLEWEBVIEWACTIVITY = 12000;
	public static final String FACEBOOKAPPID = "YOUR_FACEBOOK_APP_ID"; 
	// Milliseconds a page must stay selected before isReadRunnable records it as read.
	public static final int ISREADTIMEINTERVAL = 5000;

	// Constants
	private static final String hyphenScript = 
			"<script src=\"file:///android_asset/scripts/Hyphenator.js\" type=\"text/javascript\"></script>"+
					"<script type=\"text/javascript\">Hyphenator.run();</script>";

	// Feed names longer than this many characters are cut to this length, and "..." is appended.
	private static final int feedNameLen = 30;
	// Upper bound checked by the save button against numSavedArticles before another pin may be
	// saved.
	private static final int maxSavedArticles = 500;

	// Attributes
	private int buttonBackResource = 0;
	// Page count returned by the adapter's getCount; onCreate sets it to the length of articleIds.
	private static int numWebViews = 0;
	// Running count of saved pins: loaded from preferences, moved up or down by the save toggle,
	// and written back with a floor of zero.
	private static int numSavedArticles = 0;
	// Set by the share button's click or long-click handler just before the task starts;
	// ShareArticleTask reads it to choose between the pin URL and the article URL.
	private boolean isShareLongClick = false;
	// When true, or when no network is connected, pages show the locally stored image file instead
	// of the remote image.
	private boolean isOfflineMode = false;
	private String currFeedName = null;
	private String currArticleTitle = null;
	private String currArticleURL = null;
	// Pin URL built from the current article id; the share button, the Facebook tap and
	// OpenPinLink use it.
	private String currPinURL = null;
	private String currImageLink = null;
	// True when the caller passed ISFROMMISCLISTVIEW; the result is then also sent as a broadcast.
	private boolean isFromMiscListView = false;

	// Asynctasks
	private ShareArticleTask shareArticleTask = null;
	private SetWallpaperTask setWallpaperTask = null;
	private TwitterShareTask twitterShareTask = null;

	// Miscellaneous
	private Facebook facebook = null;
	private QuickAction quickAction = null;
	ConnectivityManager connectivityManager = null;
	Cursor cc;
	ContentResolver cr;
	SharedPreferences sharedPrefs;
	SharedPreferences sfMiscPrefs;
	Context context;

	// Ids that stayed on screen for ISREADTIMEINTERVAL. The same id can appear more than once, and
	// each entry then gets its own provider update.
	private ArrayList<Long> isReadArticles = null;
	private ArrayList<Long> isLikedArticles = null;
	private ArrayList<Long> isSavedArticles = null;
	// An id sits in the liked list or the unliked list, not both: each toggle removes it from the
	// opposite list before adding it.
	private ArrayList<Long> isUnLikedArticles = null;
	private ArrayList<Long> isUnSavedArticles = null;

	// Pin ids in pager order; a pager position indexes this array and the two flag arrays beside
	// it.
	private long[] articleIds = null;
	// Per-position 0/1 flags that drive the like and save button backgrounds. Pages fill them from
	// the provider unless the id was toggled in this session.
	private int[] isLiked = null;
	private int[] isSaved = null;

	private WebViewPagerAdapter webViewPagerAdapter;
	// Maps each live pager position to its WebView so destroyItem can release that WebView and
	// remove the entry.
	private Map<Integer, WebView> webViewMap;
	// Index of the page in view. The buttons, isReadRunnable and the tasks all act on the article
	// at this index.
	private int currentArticlePos = 0;
	private PageListner webPageListner;
	private ViewPager webViewPager;
	// Runs isReadRunnable on the UI thread after the read delay; PageListner cancels and reposts
	// it whenever the page changes.
	Handler isReadHandler;

	/** Called when the activity is first created */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Utilities getters read in the next lines are consulted only after these three calls
		// have run.
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.setSampleRateMultiplier(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		if(Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.articleview_k);
		else
			setContentView(R.layout.articleview_a);
		// Large screens that are not scaling or special devices use the _a pressed background;
		// every other device uses the _k one.
		if(Utilities.getIsLargeScreen() && !Utilities.getScalingOrSpecialDevice())
			buttonBackResource = R.drawable.button_pressed_a;
		else
			buttonBackResource = R.drawable.button_pressed_k;

		// Create overflow menu
		createOverFlowMenu();

		// Start analytics session
		GASessionManager.incrementActivityCount(getApplication());

		// Initialize members
		context = this;
		// Both preference files are needed: MISCSAVEDPREFS holds counts, offline mode, help state
		// and the Facebook token, while the default preferences hold the Facebook logged-in flag.
		cr = getContentResolver();
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		numSavedArticles = sfMiscPrefs.getInt(NUMSAVEDARTICLES, 0);
		facebook = new Facebook(FACEBOOKAPPID);

		// Initialize arraylists
		isReadArticles = new ArrayList<Long>();
		isLikedArticles = new ArrayList<Long>();
		isSavedArticles = new ArrayList<Long>();
		isUnLikedArticles = new ArrayList<Long>();
		isUnSavedArticles = new ArrayList<Long>();
		webViewMap = new HashMap<Integer, WebView>();
		isReadHandler = new Handler();

		// Get the alllLoadedArticles array from the intent 
		articleIds = getIntent().getLongArrayExtra("LOADEDARTICLES");      
		// The activity needs LOADEDARTICLES; the pager shows one page per element of this array.
		numWebViews = articleIds.length;

		// Get selected article
		currentArticlePos = getIntent().getIntExtra("CURRENTARTICLE", 0);

		// For example, id 1234 yields the mobile pin page path /pin/1234/ on the pin site.
		currPinURL = "http://m.pinterest.com/pin/"+String.valueOf(articleIds[currentArticlePos])+"/";

		// Extract the title and summary of the selected article
		String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[currentArticlePos]));
		// The id is escaped as a SQL string literal, so the where clause compares articleId with,
		// for example, '1234'.
		cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);            	

		// The cursor is only managed while the fields are read, then unmanaged and closed at once,
		// so it is never requeried later. When no row matches, the curr* fields stay null.
		startManagingCursor(cc); // Manage cursor

		if (cc.moveToFirst())
		{
			currFeedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
			currArticleTitle = cc.getString(RSSReaderProvider.TITLE_COLUMN); 
			currArticleURL = cc.getString(RSSReaderProvider.URL_COLUMN);
			currImageLink = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
		}

		stopManagingCursor(cc); // Stop managing cursor
		cc.close();

		// Initialize local isLiked and isSaved
		isLiked = new int[articleIds.length];
		isSaved = new int[articleIds.length];

		// Every slot starts at 0 (not liked, not saved); pages and the start-up extras below
		// overwrite slots as their rows are read.
		for(int i=0; i<isLiked.length; i++)
		{
			isLiked[i] = 0;
			isSaved[i] = 0;
		}


		// Whether the caller is MiscListViewActivity
		isFromMiscListView = getIntent().getBooleanExtra("ISFROMMISCLISTVIEW",false);

		// Setup webviewpager
		webViewPagerAdapter = new WebViewPagerAdapter();
		webViewPager = (ViewPager)findViewById(R.id.webViewPager);
		webViewPager.setAdapter(webViewPagerAdapter);
		webViewPager.setCurrentItem(currentArticlePos);
		webPageListner = new PageListner();
		// The listener is attached after setCurrentItem, so it gets no onPageSelected for the
		// first page; that is why onCreate reads the curr* fields and posts the read timer itself.
		webViewPager.setOnPageChangeListener(webPageListner);

		// Mark the current article as read if the user stays on it for five seconds
		isReadHandler.postDelayed(isReadRunnable, ISREADTIMEINTERVAL);

		// Initialize TextView to reopen parent activity
		TextView tvPinHog = (TextView)findViewById(R.id.tvAppName);
		// Pending changes are written before finish so the provider and result are up to date.
		// CLEAR_TOP with SINGLE_TOP brings an existing RssActivity forward rather than stacking a
		// new one.
		tvPinHog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				upDateListAndProvider();
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "pinhog", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		// The app-name text is shown only on large screens; the logo button below does the same
		// job on every screen.
		if(Utilities.getIsLargeScreen())
			tvPinHog.setVisibility(View.VISIBLE);
		else
			tvPinHog.setVisibility(View.GONE);

		// Initialize ImageButtons to rerun parent activity
		ImageButton ibLogo = (ImageButton)findViewById(R.id.ibLogo);
		// Same sequence as the app-name tap: persist changes, finish, then bring RssActivity to
		// the front.
		ibLogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				upDateListAndProvider(); 
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Logo", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});

		// Initialize "Overflow" ImageButton
		ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
		ibOverFlow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup anchors to the pressed overflow button; createOverFlowMenu must have
				// built quickAction before this listener can fire.
				quickAction.show(v);
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "OverFlow", 1);
			}
		});

		// Initialize Like ImageButton for showing and hiding like status
		final ImageButton ibLike = (ImageButton)findViewById(R.id.ibLike);
		ibLike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggles the like flag for the current page. For example, liking id 7 removes 7
				// from the unliked list and adds it to the liked list once. Liking an id that is
				// already listed returns early, so no analytics event is sent.
				if(isLiked[currentArticlePos] == 0)
				{
					isLiked[currentArticlePos] = 1;
					ibLike.setBackgroundResource(buttonBackResource);

					// Remove the current pin from isUnLikedArticles
					int i; 
					// Only the first match is removed, which is enough while the lists hold each
					// id once.
					for(i=0; i < isUnLikedArticles.size(); i++)
						if(isUnLikedArticles.get(i) == articleIds[currentArticlePos])
						{ isUnLikedArticles.remove(i); break;}

					// Duplicate guard: the early return keeps the liked list free of repeats, but
					// it also skips the trackEvent call at the end.
					for(i=0; i < isLikedArticles.size(); i++)
						if(isLikedArticles.get(i) == articleIds[currentArticlePos])
							return;

					isLikedArticles.add(articleIds[currentArticlePos]);
				}
				else
				{
					isLiked[currentArticlePos] = 0;
					ibLike.setBackgroundResource(0);

					// Remove the current pin from isLikedArticles
					int i; 
					// Unliking mirrors liking: the id leaves the liked list and is added to the
					// unliked list unless it is already there.
					for(i=0; i < isLikedArticles.size(); i++)
						if(isLikedArticles.get(i) == articleIds[currentArticlePos])
						{ isLikedArticles.remove(i); break;}

					for(i=0; i < isUnLikedArticles.size(); i++)
						if(isUnLikedArticles.get(i) == articleIds[currentArticlePos])
							return;

					isUnLikedArticles.add(articleIds[currentArticlePos]);
				}
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Like", 1);
			}
		});

		// The caller's like state applies to the start page only; other pages take theirs from the
		// provider when the adapter builds them.
		if(getIntent().getIntExtra("ISARTICLELIKED", 0) == 1)
		{
			isLiked[currentArticlePos] = 1;
			ibLike.setBackgroundResource(buttonBackResource);
		}

		// Initialize Share ImageButton to share the URL of the opened article
		final ImageButton ibShare = (ImageButton)findViewById(R.id.ibShare);
		ibShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isShareLongClick = false;
				// A new share starts only when no task exists or the previous one has finished, so
				// a second tap during a share is ignored apart from analytics.
				if(shareArticleTask == null || shareArticleTask.getStatus().equals(AsyncTask.Status.FINISHED))
				{
					ibShare.setBackgroundResource(buttonBackResource);
					shareArticleTask = new ShareArticleTask();
					// From Honeycomb on, execute runs tasks one after another on a single shared
					// thread, so the thread pool is chosen to let this task run beside the other
					// tasks.
					if (Utilities.isHoneyCombOrUp())
						shareArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articleIds);
					else
						shareArticleTask.execute(articleIds);
				} 
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Share", 1);
			}
		});

		// On Long Click
		ibShare.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				isShareLongClick = true;
				if(shareArticleTask == null || shareArticleTask.getStatus().equals(AsyncTask.Status.FINISHED))
				{
					ibShare.setBackgroundResource(buttonBackResource);
					shareArticleTask = new ShareArticleTask();
					if (Utilities.isHoneyCombOrUp())
						shareArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articleIds);
					else
						shareArticleTask.execute(articleIds);
				} 
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Share", 2);
				// Returning false leaves the long click unconsumed, so the platform may still
				// deliver a normal click afterwards.
				return false;
			}

		});

		// Initialize fbShare ImageButton to share the URL of the opened article
		final ImageButton ibFbShare = (ImageButton)findViewById(R.id.ibFbShare);
		ibFbShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap posts the pin URL; the long press below posts the original article URL
				// instead.
				initializeAndPostToFB(currPinURL);
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "FbShare", 1);

			}
		});

		// On Long Click
		ibFbShare.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				initializeAndPostToFB(currArticleURL);
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "FbShare", 2);

				return false;
			}

		});

		// ImageButton to switch offline and online modes
		final ImageButton ibOffline = (ImageButton)findViewById(R.id.ibOffline);

		// Offline mode survives restarts through MISCSAVEDPREFS; the button shows the airplane
		// icon while offline mode is on.
		isOfflineMode = sfMiscPrefs.getBoolean(OFFLINEMODE, false); 
		if(isOfflineMode)
			ibOffline.setImageResource(R.drawable.ic_lock_airplane_mode);

		ibOffline.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isOfflineMode)
				{
					isOfflineMode = false;
					ibOffline.setImageResource(R.drawable.ic_lock_airplane_mode_off);
					// Because getItemPosition returns POSITION_NONE, this notify makes the pager
					// rebuild every live page, so images switch between remote and local sources
					// right away.
					webViewPager.getAdapter().notifyDataSetChanged();
					SharedPreferences.Editor editor = sfMiscPrefs.edit();
					editor.putBoolean(OFFLINEMODE, false);
					editor.commit();
				}
				else
				{
					isOfflineMode = true;
					ibOffline.setImageResource(R.drawable.ic_lock_airplane_mode);
					webViewPager.getAdapter().notifyDataSetChanged();
					SharedPreferences.Editor editor = sfMiscPrefs.edit();
					editor.putBoolean(OFFLINEMODE, true);
					editor.commit();
				}
			}
		});


		// Initialize Web ImageButton, opens the URL of the selected article in an external viewer
		ImageButton ibWeb = (ImageButton)findViewById(R.id.ibWeb);
		ibWeb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				OpenWebSite();
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Web", 1);
			}
		});

		// Initialize Save imageButton for Saving and Unsaving articles
		final ImageButton ibSave = (ImageButton)findViewById(R.id.ibSave);
		ibSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {			

				if(isSaved[currentArticlePos] == 0)
				{
					// For example, with 500 pins already counted, a further save shows the toast
					// and changes nothing; unsaving one brings the count to 499 and allows the
					// next save.
					if(numSavedArticles >= maxSavedArticles)
					{
						Toast.makeText(getApplication(), "Number of saved pins exceed limit, please unsave some pins first", Toast.LENGTH_SHORT).show();
						return;
					}
					isSaved[currentArticlePos] = 1;
					ibSave.setBackgroundResource(buttonBackResource);

					// Remove the current pin from isUnSavedArticles
					int i; 
					// Saving removes the id from the unsaved list first, so a pin unsaved and then
					// saved again in one session ends up only in the saved list.
					for(i=0; i < isUnSavedArticles.size(); i++)
						if(isUnSavedArticles.get(i) == articleIds[currentArticlePos])
						{ isUnSavedArticles.remove(i); break; }

					// If the id is already in the saved list this returns before the increment, so
					// the count is never raised twice for one pin.
					for(i=0; i < isSavedArticles.size(); i++)
						if(isSavedArticles.get(i) == articleIds[currentArticlePos])
							return;

					isSavedArticles.add(articleIds[currentArticlePos]);
					// The count changes at once, so the 500 limit is enforced for the rest of the
					// session, not just after persisting.
					numSavedArticles++;
				}
				else
				{
					isSaved[currentArticlePos] = 0;
					ibSave.setBackgroundResource(0);

					// Remove the current pin from isSavedArticles
					int i;
					// Unsaving removes the id from the saved list. The count drops only when the
					// id is newly added to the unsaved list, because the early return below skips
					// the decrement.
					for(i=0; i < isSavedArticles.size(); i++)
						if(isSavedArticles.get(i) == articleIds[currentArticlePos])
						{ isSavedArticles.remove(i); break; }

					for(i=0; i < isUnSavedArticles.size(); i++)
						if(isUnSavedArticles.get(i) == articleIds[currentArticlePos])
							return;

					isUnSavedArticles.add(articleIds[currentArticlePos]);
					numSavedArticles--;
				}
				GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Save", 1);
			}
		});
		// As with likes, the caller's saved state seeds the start page only.
		if(getIntent().getIntExtra("ISARTICLESAVED", 0) == 1)
		{
			isSaved[currentArticlePos] = 1;
			ibSave.setBackgroundResource(buttonBackResource);
		}

		// Shows the share tip once the listeners are set; it keeps appearing on later opens until
		// "Got It" is pressed.
		showShareHelp();

		GASessionManager.getInstance().trackPageView("ArticleView");    
	}

	@Override
	protected void onResume() {
		// For FB authentication
		super.onResume();
		// Lets the SDK renew a stored Facebook token while the activity is in front; a null
		// listener means the outcome is ignored.
		facebook.extendAccessTokenIfNeeded(this, null);
	}

	@Override
	protected void onPause() {
		// For Google analytics
		GASessionManager.getInstance().dispatch();
		// Queued analytics hits are sent whenever the activity leaves the foreground, before the
		// superclass pause runs.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancel(false) does not interrupt a running doInBackground; a cancelled task gets
		// onCancelled instead of onPostExecute, so the share button reset and the tweet-missing
		// toast are skipped.
		if(shareArticleTask != null)
			shareArticleTask.cancel(false);

		if(twitterShareTask != null)
			twitterShareTask.cancel(false);

		GASessionManager.decrementActivityCount();
	}

	@Override
	public void onBackPressed()
	{
		// Runs before super so that setResult is in place when the platform finishes the activity.
		upDateListAndProvider();
		super.onBackPressed();
	}

	// Writes the session's read, like and save changes to the provider and packs the same ids into
	// a result intent for the caller. Nothing is cleared afterwards, so a second call repeats the
	// same updates.
	private void upDateListAndProvider()
	{
		// The action string also serves as the broadcast action when the intent is sent to
		// MiscListViewActivity listeners.
		Intent resultIntent = new Intent(ARTICLEVIEWRESULT);
		int i;

		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		// The floor keeps a count that dropped below zero from being persisted; for example, -1 is
		// stored as 0.
		editor.putInt(NUMSAVEDARTICLES, Math.max(numSavedArticles, 0));
		editor.commit();

		if(!isReadArticles.isEmpty())
		{
			long[] isReadArticlesTemp = new long[isReadArticles.size()];          
			// One ContentValues object is reused for every row; put overwrites the same key, so
			// each update sets only isRead.
			ContentValues values = new ContentValues();
			for(i=0; i<isReadArticles.size(); i++)
			{
				isReadArticlesTemp[i] = isReadArticles.get(i);

				values.put("isRead", 1);
				// Each id gets its own update; an id listed twice is simply updated twice with the
				// same value.
				String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isReadArticlesTemp[i]));
				cr.update(RSSReaderProvider.CONTENT_URI, values, where, null);
			}
			resultIntent.putExtra(READARTICLES, isReadArticlesTemp);
			resultIntent.putExtra(ISREADPRESENT, true);
		}

		if(!isLikedArticles.isEmpty())
		{
			long[] isLikedArticlesTemp = new long[isLikedArticles.size()];          
			ContentValues values = new ContentValues();
			for(i=0; i<isLikedArticles.size(); i++)
			{
				isLikedArticlesTemp[i] = isLikedArticles.get(i);

				values.put("isLiked", 1);
				String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isLikedArticlesTemp[i]));
				cr.update(RSSReaderProvider.CONTENT_URI, values, where, null);
			}
			resultIntent.putExtra(LIKEDARTICLES, isLikedArticlesTemp);
			resultIntent.putExtra(ISLIKEDPRESENT, true);
		}

		if(!isUnLikedArticles.isEmpty())
		{
			long[] isUnLikedArticlesTemp = new long[isUnLikedArticles.size()];          
			ContentValues values = new ContentValues();
			for(i=0; i<isUnLikedArticles.size(); i++)
			{
				isUnLikedArticlesTemp[i] = isUnLikedArticles.get(i);

				values.put("isLiked", 0);
				String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isUnLikedArticlesTemp[i]));
				cr.update(RSSReaderProvider.CONTENT_URI, values, where, null);
			}
			resultIntent.putExtra(UNLIKEDARTICLES, isUnLikedArticlesTemp);
			resultIntent.putExtra(ISUNLIKEDPRESENT, true);
		}

		if(!isSavedArticles.isEmpty())
		{
			long[] isSavedArticlesTemp = new long[isSavedArticles.size()];          
			ContentValues values = new ContentValues();
			for(i=0; i<isSavedArticles.size(); i++)
			{
				isSavedArticlesTemp[i] = isSavedArticles.get(i);

				values.put("isSaved", 1);
				String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isSavedArticlesTemp[i]));
				cr.update(RSSReaderProvider.CONTENT_URI, values, where, null);
			}
			resultIntent.putExtra(SAVEDARTICLES, isSavedArticlesTemp);
			resultIntent.putExtra(ISSAVEDPRESENT, true);
		}

		if(!isUnSavedArticles.isEmpty())
		{
			long[] isUnSavedArticlesTemp = new long[isUnSavedArticles.size()];          
			ContentValues values = new ContentValues();
			for(i=0; i<isUnSavedArticles.size(); i++)
			{
				isUnSavedArticlesTemp[i] = isUnSavedArticles.get(i);

				values.put("isSaved", 0);
				String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(isUnSavedArticlesTemp[i]));
				cr.update(RSSReaderProvider.CONTENT_URI, values, where, null);
			}
			resultIntent.putExtra(UNSAVEDARTICLES, isUnSavedArticlesTemp);
			resultIntent.putExtra(ISUNSAVEDPRESENT, true);
		}

		// The result is set only when something changed; otherwise the caller receives the default
		// cancelled result with no data.
		if(!isReadArticles.isEmpty() || !isLikedArticles.isEmpty() || 
				!isSavedArticles.isEmpty() || !isUnLikedArticles.isEmpty() || !isUnSavedArticles.isEmpty())
		{
			setResult(RESULT_OK, resultIntent);

			// Broadcast when opened from MiscListViewActivity so that appropriate actions in the list can be taken
			if(isFromMiscListView)
				getApplication().sendBroadcast(resultIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Delegate the callback to FB Facebook object to get authorization
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook authorization started by facebook.authorize returns through this callback,
		// which completes the login and fires the DialogListener given there.
		facebook.authorizeCallback(requestCode, resultCode, data);

		// If the pin is liked show the correct like icon
		if(isLiked[currentArticlePos] == 1)
		{
			// After any returned activity, such as ArticleWebViewActivity, the like button
			// background is reapplied when the current page is liked.
			ImageButton ibLike = (ImageButton)findViewById(R.id.ibLike);
			ibLike.setBackgroundResource(buttonBackResource);
		}
	}


	// Asks the public TinyURL service for a short link and returns the first line of its reply.
	// This is a blocking network call, so it runs inside the AsyncTasks. Any IOException, a status
	// other than 200 or an empty body falls back to the unchanged input.
	public static String CreateUrl(final String original)
	{
		String stringUrl;
		try
		{
			final HttpClient Client = new DefaultHttpClient();
			final String Url = "http://tinyurl.com/api-create.php?url=%s";
			// The whole original link is URL-encoded into the url query parameter so that its own
			// ? and & stay intact.
			final String Req = String.format(Url, URLEncoder.encode(original));
			final HttpGet Request = new HttpGet(Req);

			final HttpResponse Response = Client.execute(Request);
			final HttpEntity Entity = Response.getEntity();
			final InputStream in = Entity.getContent();
			try
			{
				final StatusLine Status = Response.getStatusLine();
				final int Code = Status.getStatusCode();
				// Thrown inside the try so that the finally block still closes the stream and the
				// outer catch turns the failure into the fallback.
				if (Code != 200)
					throw new IOException(String.format("unexpected response: %d", Code));
				final String Charset = "utf-8";
				final Reader reader = new InputStreamReader(in, Charset);
				final BufferedReader bufferedReader = new BufferedReader(reader);
				// Only the first line is kept; the service replies with the short link alone.
				stringUrl = bufferedReader.readLine();
				if (stringUrl == null)
					throw new IOException("empty response");
				System.out.println("Created Url-"+stringUrl);
			}
			finally
			{
				in.close();
			}
			return stringUrl;
		}
		catch (IOException e)
		{
			// The original link is shared when no short link can be made.
			stringUrl = original;
			System.out.println("tiny url error="+e);
			return stringUrl;
		}
	}

	private void OpenPinLink()
	{
		// The pin page opens inside the app for a result, so onActivityResult runs on return and
		// reapplies the like background.
		Intent webIntent = new Intent(getApplication(), ArticleWebViewActivity.class);
		webIntent.putExtra(ARTICLEURL, currPinURL);
		webIntent.putExtra(SOURCENAME, currFeedName);
		startActivityForResult(webIntent, ARTICLEWEBVIEWACTIVITY);
	}

	private void OpenWebSite()
	{
		// Hands the article URL to any app that can view it; when currArticleURL is null,
		// Uri.parse throws a NullPointerException.
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(currArticleURL));
		startActivity(webIntent);
	}

	private void postToFacebook(String shareUrl) { 
		// Builds the feed-dialog parameters: the link to share, the redirect target and an actions
		// JSON object with a name and a link.
		Bundle params = new Bundle();
		params.putString("link", shareUrl);
		params.putString("redirect_uri", "http://www.app-home.example"); 
		try {
			// A failure while building the JSON is only logged; the dialog still opens, just
			// without the actions entry.
			params.putString("actions", new JSONStringer()
					.object().key("name").value("Get PinHog Free")
					.key("link").value("http://www.app-home.example").endObject().toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		facebook.dialog(context, "feed", params, new PostDialogListener());
	} 

	// Dialog outcomes are not acted on: completion and cancel do nothing, and errors are only
	// printed.
	private class PostDialogListener implements DialogListener
	{

		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		@Override
		public void onCancel() {
		}

	}

	private void initializeAndPostToFB(final String shareUrl)
	{
		// Fill access token and expiry time
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);

		// The token and expiry are reloaded from MISCSAVEDPREFS on every call, after being cleared
		// above, so nothing from an earlier session object lingers when the stored values are
		// missing.
		String fb_access_token = sfMiscPrefs.getString(FB_ACCESS_TOKEN, null);
		long fb_access_expires = sfMiscPrefs.getLong(FB_ACCESS_EXPIRES, 0);
		if(fb_access_token != null)
			facebook.setAccessToken(fb_access_token);

		if(fb_access_expires != 0)
			facebook.setAccessExpires(fb_access_expires);

		// Check if session is valid or not
		if(!facebook.isSessionValid())
		{
			// Authorize and post
			facebook.setAccessToken(null);
			// A session that is not valid is wiped before authorizing, so the login starts fresh.
			facebook.setAccessExpires(0);

			// The login result comes back through onActivityResult and authorizeCallback; the post
			// happens only in onComplete, once a token exists.
			facebook.authorize((Activity)context, 
					new DialogListener() {

				@Override
				public void onCancel() {
					// A cancelled login records the user as logged out in the default preferences.
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean(getResources().getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN), false);
					editor.commit();
				}

				@Override
				public void onComplete(Bundle values) {
					// The new token and expiry go to MISCSAVEDPREFS for the next call, the
					// logged-in flag goes to the default preferences, and the deferred post then
					// runs.
					SharedPreferences.Editor editor = sfMiscPrefs.edit();
					editor.putString(FB_ACCESS_TOKEN, facebook.getAccessToken());
					editor.putLong(FB_ACCESS_EXPIRES, facebook.getAccessExpires());
					editor.commit();

					editor = sharedPrefs.edit();
					editor.putBoolean(getResources().getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN), true);
					editor.commit();

					postToFacebook(shareUrl);
				}

				@Override
				public void onError(DialogError e) {
					e.printStackTrace();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					e.printStackTrace();
				}

			});		
		}
		else  // Post to FB
			postToFacebook(shareUrl);
	}


	@SuppressLint("NewApi")
	private void sendToTwitter()
	{
		// Same single-instance guard as sharing; a second request while a tweet task is running is
		// dropped.
		if(twitterShareTask == null || twitterShareTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			twitterShareTask = new TwitterShareTask();
			if (Utilities.isHoneyCombOrUp())
				twitterShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				twitterShareTask.execute();
		}
	}


	@SuppressLint("NewApi")
	private void setWallPaper()
	{
		// Only one wallpaper download runs at a time; repeated menu picks during a download do
		// nothing.
		if(setWallpaperTask == null || setWallpaperTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			setWallpaperTask = new SetWallpaperTask();
			if (Utilities.isHoneyCombOrUp())
				setWallpaperTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				setWallpaperTask.execute();
		}
	}

	private boolean isNetworkAvailable() {

		// False when there is no active network or it is not connected; pages use this to choose
		// between the remote and the local image.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void showShareHelp() {
		// The tip shows while ISSHOWSHAREHELP is missing or true; only "Got It" stores false.
		if(sfMiscPrefs.getBoolean(ISSHOWSHAREHELP, true))
		{
			// Create a dialog
			final Dialog adReaderHelp = new Dialog(this, R.style.NoTitleBorderDialog);
			// With the dialog not cancelable, back cannot dismiss it; one of its buttons must be
			// pressed.
			adReaderHelp.setCancelable(false);
			adReaderHelp.setContentView(R.layout.custalertdialog);

			// Change the logo drawable and text
			ImageButton ibLogo = (ImageButton)adReaderHelp.findViewById(R.id.ibLogo);
			ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_share));

			TextView tvTitle = (TextView)adReaderHelp.findViewById(R.id.tvAppName);
			tvTitle.setText("How to Share");

			// Change the message
			TextView tvMessage = (TextView)adReaderHelp.findViewById(R.id.tvMessage);
			tvMessage.setText("Press Share or Facebook button to share pin link, long press to share original web page link");

			// Change the positive button
			Button bGotIt = (Button)adReaderHelp.findViewById(R.id.bPostitive);
			bGotIt.setText("Got It");
			bGotIt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View dialog) {
					// Stores false so that later openings skip the tip, then closes the dialog.
					SharedPreferences.Editor editor = sfMiscPrefs.edit();
					editor.putBoolean(ISSHOWSHAREHELP, false);
					editor.commit();
					adReaderHelp.cancel();
				}
			});

			// Change the cancel button
			Button bCancel = (Button)adReaderHelp.findViewById(R.id.bNeutral);
			bCancel.setText("Cancel");
			bCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes without storing anything, so the tip returns the next time the
					// activity opens.
					adReaderHelp.cancel();
				}
			});

			// Make negative button invisible
			Button bNegative = (Button)adReaderHelp.findViewById(R.id.bNegative);
			// The shared dialog layout has three buttons; only two are used here.
			bNegative.setVisibility(View.GONE);

			// Show the dialog
			adReaderHelp.show();
		}
	}

	private void sendToGoggles()
	{
		// First check for the presence of goggles app
		boolean isAppInstalled = false;
		// Checks through Utilities whether this package is installed; a non-null PackageInfo means
		// installed.
		PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(), "com.google.android.apps.unveil");
		if(pInfo != null)
			isAppInstalled = true;

		if(isAppInstalled)
		{
			// Sends the locally stored image for the current pin, named by its id, for example
			// 1234.jpg in the storage directory.
			String fileNameJpg = Utilities.getStorageDir(getApplication(), false).toString()+"/"+String.valueOf(articleIds[currentArticlePos])+".jpg";
			Intent unveilIntent = new Intent(Intent.ACTION_SEND);
			unveilIntent.setType("*/*");
			unveilIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileNameJpg)));

			PackageManager pm = getPackageManager();
			// Lists every activity that accepts a SEND of any type, then targets the first one
			// whose class name contains the wanted share activity name.
			List<ResolveInfo> activityList = pm.queryIntentActivities(unveilIntent, 0);
			for(final ResolveInfo app : activityList) {

				if(app.activityInfo.name.contains("com.google.android.apps.unveil.ShareActivity")){

					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					// The intent becomes explicit via setComponent, so the chooser is skipped. If
					// no listed activity matches, the loop ends and nothing is launched.
					unveilIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					unveilIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					unveilIntent.setComponent(name);
					startActivity(unveilIntent);
					break;
				}
			}   
		}
		else
		{
			// Shown only when the package lookup fails; a found package without a matching
			// activity gives no message.
			Toast.makeText(getApplication(), "Google Goggles is not installed on your device!", Toast.LENGTH_SHORT).show();
		}
	}

	public void createOverFlowMenu()
	{
		// Each ActionItem pairs one of the MENU_* ids with a label and icon; the click listener
		// dispatches on that id.
		ActionItem aiTwitter = new ActionItem(MENU_TWITTER, "Twitter", getResources().getDrawable(R.drawable.ic_twitter));
		ActionItem aiWallpaper = new ActionItem(MENU_WALLPAPER, "Set Wallpaper", getResources().getDrawable(R.drawable.ic_menu_wallpaper));
		ActionItem aiGoggles = new ActionItem(MENU_GOGGLES, "Google Goggles", getResources().getDrawable(R.drawable.ic_menu_goggles));
		ActionItem aiSaved = new ActionItem(MENU_SAVED, "Show Saved", getResources().getDrawable(R.drawable.ic_menu_save));    
		ActionItem aiLiked = new ActionItem(MENU_LIKED, "Show Liked", getResources().getDrawable(R.drawable.ic_menu_emoticons));
		ActionItem aiSearch = new ActionItem(MENU_SEARCH, "Search", getResources().getDrawable(R.drawable.ic_menu_search));
		ActionItem aiSources = new ActionItem(MENU_SOURCES, "Channels", getResources().getDrawable(R.drawable.ic_menu_database));
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, "Preferences", getResources().getDrawable(R.drawable.ic_menu_preferences));
		ActionItem aiInfo = new ActionItem(MENU_INFO, "Info/Help", getResources().getDrawable(R.drawable.ic_menu_info_details));

		//create QuickAction. Use QuickAction.VERTICAL or QuickAction.HORIZONTAL param to define layout 
		//orientation
		quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);

		//add action items into QuickAction
		quickAction.addActionItem(aiTwitter);
		// Items appear in the popup in the order they are added, starting with Twitter.
		quickAction.addActionItem(aiWallpaper);
		quickAction.addActionItem(aiGoggles);
		quickAction.addActionItem(aiSaved);
		quickAction.addActionItem(aiLiked);
		quickAction.addActionItem(aiSearch);
		quickAction.addActionItem(aiSources);
		quickAction.addActionItem(aiPreferences);
		quickAction.addActionItem(aiInfo);

		//Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {      
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {             

				Intent intentTemp;
				// The three MiscListViewActivity entries differ only in MISCLISTVIEWTYPE: 0 for
				// saved, 1 for liked, 2 for search.
				switch(actionId)
				{
				case MENU_SAVED:
					intentTemp = new Intent(getApplication(), MiscListViewActivity.class);
					intentTemp.putExtra("MISCLISTVIEWTYPE", 0);
					startActivity(intentTemp);

					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Saved", 1);
					break;

				case MENU_LIKED:
					intentTemp = new Intent(getApplication(), MiscListViewActivity.class);
					intentTemp.putExtra("MISCLISTVIEWTYPE", 1);
					startActivity(intentTemp);

					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Liked", 1);
					break;

				case MENU_SEARCH:
					intentTemp = new Intent(getApplication(), MiscListViewActivity.class);
					intentTemp.putExtra("MISCLISTVIEWTYPE", 2);
					startActivity(intentTemp);

					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Search", 1);
					break;

				case MENU_INFO:
					intentTemp = new Intent(getApplication(), InformationActivity.class);
					startActivity(intentTemp);

					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Info", 1);
					break;

				case MENU_TWITTER:
					sendToTwitter();
					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Twitter", 1);
					break;

				case MENU_WALLPAPER:
					setWallPaper();
					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Wallapaper", 1);
					break;

				case MENU_GOGGLES:
					sendToGoggles();
					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Goggles", 1);
					break;

				case MENU_SOURCES:
					intentTemp = new Intent(getApplication(), ChannelListActivity.class);
					startActivity(intentTemp);

					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Channels", 1);
					break;

				case MENU_PREFERENCES:
					intentTemp = new Intent(getApplication(), Preferences.class);
					startActivity(intentTemp);

					GASessionManager.getInstance().trackEvent("ArticleView", "Menu", "Preferences", 1);
					break;

				default:
					break;
				}
			}
		});


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The popup is dismissed before the configuration change so that it is not left showing
		// after the screen changes.
		quickAction.dismiss();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key's release opens the overflow popup and reports the event as handled; every
		// other key goes to the superclass.
		boolean isInterceptedEvent = true;
		if((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_UP)){
			ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
			quickAction.show(ibOverFlow);
		}
		else
			isInterceptedEvent = super.onKeyUp(keyCode, event);

		return isInterceptedEvent;
	}

	// Marks whichever page is current when it fires, after ISREADTIMEINTERVAL; PageListner cancels
	// and reposts it on every page change, so quick swipes record nothing.
	Runnable isReadRunnable = new Runnable() {
		public void run () {
			isReadArticles.add(articleIds[currentArticlePos]);
		}
	};

	// Builds each page as a WebView filled with locally generated HTML from the provider row.
	// getItemPosition always answers POSITION_NONE, so any notifyDataSetChanged rebuilds every
	// live page.
	private class WebViewPagerAdapter extends PagerAdapter
	{

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((WebView)object);
			// The WebView is looked up through webViewMap by position, then freed and destroyed so
			// that pages scrolled out of the pager's window do not hold memory.
			webViewMap.get(position).freeMemory();
			webViewMap.get(position).removeAllViews();
			webViewMap.get(position).destroy();
			webViewMap.remove(position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Fixed at the length of articleIds from the launching intent.
			return numWebViews;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// Each page gets a new WebView; scripts are enabled because the page's button and the
			// hyphenation script both need JavaScript.
			WebView webView = new WebView(context);
			webView.setVerticalScrollBarEnabled(true);
			webView.setBackgroundColor(Color.WHITE);
			WebSettings webSettings = webView.getSettings();
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginsEnabled(true);
			
			// On scaling or special devices the default font is enlarged by half, for example 16
			// becomes 24.
			if(Utilities.checkScalingOrSpecialDevice(getApplication()))
				webView.getSettings().setDefaultFontSize((int) (1.5*webView.getSettings().getDefaultFontSize()));

			// Exposes performClick to page scripts under the name browsrMode; the page's button
			// calls it to open the pin in ArticleWebViewActivity. From API 17 on, only methods
			// annotated with @JavascriptInterface can be called from scripts.
			webView.addJavascriptInterface(new Object()
			{
				@JavascriptInterface
				public void performClick() 
				{
					OpenPinLink();
				}
			}, "browsrMode");


			// Extract the title and summary of the selected article
			String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[position]));
			// If the query throws, the exception is only printed and cc keeps whatever cursor it
			// held before.
			try{
				cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// The cursor is managed only while the row is read; it is unmanaged and closed once
			// the page is built.
			startManagingCursor(cc); // Manage cursor 

			// Display the requested article, the description is used as the summary of the article.
			// The pin's text is escaped and its description keeps only safe markup, so nothing from
			// the pin site runs as script in the page.
			if (cc.moveToFirst())
			{
				// Creating feed name
				String feedName; 
				// For example, a 42-character feed name becomes its first 30 characters plus
				// "...", and the result is HTML-encoded before it is wrapped in markup.
				try{
					feedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
					if(feedName.length() > feedNameLen)
						feedName = feedName.substring(0, feedNameLen)+"...";
					feedName = "<P><B><I><SMALL><span style=\"float: left;\">"+TextUtils.htmlEncode(feedName)+"</span></SMALL></I></B></P>";
				}
				catch(NullPointerException ex)
				{
					// A null feed name throws a NullPointerException on length(), which is caught
					// here and replaced with plain text.
					feedName = "Not Available";
					ex.printStackTrace();
				}

				// Creating Publish time of article
				String pubTime; 
				// A null publish date fails on trim() and falls back to "N/A".
				try{
					pubTime = "<P><B><I><SMALL><span style=\"float: right; width: auto\">"+
							TextUtils.htmlEncode(cc.getString(RSSReaderProvider.PUBDATE_COLUMN).trim())+"</span></SMALL></I></B></P></br><HR>";
				}
				catch(NullPointerException ex)
				{
					pubTime = "N/A";
					ex.printStackTrace();
				}

				// Creating articletitle
				String title = "<b><BIG>"+TextUtils.htmlEncode(String.valueOf(cc.getString(RSSReaderProvider.TITLE_COLUMN)))+
						"</b></BIG></br><HR>";
				
				// Creating description
				String description = Jsoup.clean(String.valueOf(cc.getString(RSSReaderProvider.DESCRIPTION_COLUMN)), Safelist.relaxed().addAttributes("p", "style"));

				// A like toggled in this session wins: the provider value is used only when the id
				// is in neither the liked nor the unliked list.
				boolean isFoundInIsLiked = false;
				int i;
				for(i=0; i<isLikedArticles.size(); i++)
					if(isLikedArticles.get(i) == articleIds[position])
					{
						isFoundInIsLiked = true;
						break;
					}
				// Use the stored like state unless liked or unliked in this session
				if(!isFoundInIsLiked && !isUnLikedArticles.contains(articleIds[position]))
					isLiked[position] = cc.getInt(RSSReaderProvider.ISLIKED_COLUMN);

				boolean isFoundInIsSaved = false;
				for(i=0; i<isSavedArticles.size(); i++)
					if(isSavedArticles.get(i) == articleIds[position])
					{
						isFoundInIsSaved = true;
						break;
					}

				// The same rule applies to saves, so scrolling back to a page keeps an unsaved
				// change instead of the stored flag.
				if(!isFoundInIsSaved && !isUnSavedArticles.contains(articleIds[position]))
					isSaved[position] = cc.getInt(RSSReaderProvider.ISSAVED_COLUMN);

				// Creating buttonCode
				String browsrButton = "<button type=\"button\" onclick=\"browsrMode.performClick();\">"+"<BIG>press to like, repin or comment"+"</BIG></button>";
				String buttonCode = "<p style=\"text-align:center;\">"+browsrButton+"</p>";

				String imageLink = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
				// Online pages load the remote image with "/236x" replaced by "/736x", sized to
				// the screen width minus 40, for example 680 on a 720-wide screen.
				if(isNetworkAvailable() && !isOfflineMode)
					imageLink = "<img src=\""+TextUtils.htmlEncode(imageLink.replaceAll("/236x", "/736x"))+"\" width=\""+
							String.valueOf(Utilities.getScreenWidth() - 40)+"\" border=\"10\"/>";
				else
				{
					// Offline pages, or pages with no network, point at the stored file named by
					// id and use the width Utilities reports for that file.
					String imgFilePath = Utilities.getStorageDir(getApplication(), false)+"/"+String.valueOf(articleIds[position])+".jpg";
					imageLink = "file://"+imgFilePath;
					imageLink = "<img src=\""+imageLink+"\" width=\""+
							String.valueOf(Utilities.getImageWidth(imgFilePath))+"\" border=\"10\"/>";
				}
				
				imageLink = "<p style=\"text-align:center;\">"+imageLink+"</p>";
				try {
					// The pin site is the base URL for relative links in the markup, and
					// about:blank is the history entry.
					webView.loadDataWithBaseURL("http://m.pinterest.com", 
							"<html lang=\"en\">"+"</html>"+feedName+pubTime +
							"<div class=\"hyphenate text\" lang=\"en\" style=\"line-height:1.25;\">"+
							title+imageLink+"<body style=\"text-align:justify;\">"+description+"</div></body>"+buttonCode+hyphenScript, "text/html", "utf-8", "about:blank");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Closing here releases the cursor even when no row was found; the WebView is added
			// and recorded so that destroyItem can find it later.
			stopManagingCursor(cc); // Stop managing cursor
			cc.close();
			((ViewPager)container).addView(webView);
			webViewMap.put(position, webView);

			return webView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the WebViews themselves, so identity comparison is enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state; pages are rebuilt from the
			// provider and the in-memory lists.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Every page is reported as changed, which is what lets the offline toggle force all
			// live pages to re-render.
			return POSITION_NONE;
		}

	}

	// Keeps the read timer, button backgrounds and curr* fields in step with the page in view.
	private class PageListner extends SimpleOnPageChangeListener
	{
		@Override
		public void onPageSelected(int position) {
			// Cancelling first means only the newest page can be marked; leaving a page within the
			// delay drops its pending mark.
			isReadHandler.removeCallbacks(isReadRunnable);
			currentArticlePos = position;
			isReadHandler.postDelayed(isReadRunnable, ISREADTIMEINTERVAL);

			// Check if the current article is liked or not and set the corresponding BitMap
			ImageButton ibLike = (ImageButton)findViewById(R.id.ibLike);
			// Buttons are redrawn from the flag arrays, which instantiateItem has already filled
			// from the provider or from session toggles.
			if(isLiked[currentArticlePos] == 1)
				ibLike.setBackgroundResource(buttonBackResource);
			else
				ibLike.setBackgroundResource(0);

			// Check if current article is saved and set the corresponding BitMap
			ImageButton ibSave = (ImageButton)findViewById(R.id.ibSave);
			if(isSaved[currentArticlePos] == 1)
				ibSave.setBackgroundResource(buttonBackResource);
			else
				ibSave.setBackgroundResource(0);

			// Rebuilt here because the share and Facebook actions read currPinURL for the page in
			// view.
			currPinURL = "http://m.pinterest.com/pin/"+String.valueOf(articleIds[currentArticlePos])+"/";

			// Extract the title and summary of the selected article
			String where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(articleIds[currentArticlePos]));
			// Reloads the title, URL, feed name and image link used by sharing, tweeting and the
			// wallpaper task; when no row exists, the previous page's values stay in place.
			cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null);

			startManagingCursor(cc); // Manage cursor

			if (cc.moveToFirst())
			{
				currFeedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
				currArticleTitle = cc.getString(RSSReaderProvider.TITLE_COLUMN);								
				currArticleURL = cc.getString(RSSReaderProvider.URL_COLUMN);
				currImageLink = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
			}

			stopManagingCursor(cc); // Stop managing the cursor
			cc.close();			 

			// Each page change counts as a new page view plus a fling event.
			GASessionManager.getInstance().trackPageView("ArticleView");
			GASessionManager.getInstance().trackEvent("ArticleView", "Fling", "ArticleFling", 1);
		}
	};

	// Builds a text share from the current title and a shortened link, then opens the system
	// chooser. The link is shortened on a background thread because CreateUrl blocks.
	private class ShareArticleTask extends AsyncTask<long[], Void, Void>
	{

		@Override
		protected Void doInBackground(long[]... params) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");

			// Fill in the share intent
			share.putExtra(Intent.EXTRA_SUBJECT, currArticleTitle);

			// A long press shares the original article link and a plain tap shares the pin link;
			// both go through CreateUrl, which falls back to the full link.
			if(isShareLongClick)
				share.putExtra(Intent.EXTRA_TEXT, currArticleTitle+"\n"+CreateUrl(currArticleURL)+"\nshared via www.app-home.example");
			else
				share.putExtra(Intent.EXTRA_TEXT, currArticleTitle+"\n"+CreateUrl(currPinURL)+"\nshared via www.app-home.example");

			// Start Activity
			startActivity(Intent.createChooser(share, "Send to:"));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ImageButton ibShare = (ImageButton)findViewById(R.id.ibShare);
			// Clears the highlight set when the share started; it is skipped if the task was
			// cancelled.
			ibShare.setBackgroundResource(0);
			super.onPostExecute(result);
		}
	}

	// Downloads the pin image and hands the stream to WallpaperManager; isWallpaperSet records
	// success for the message shown afterwards.
	private class SetWallpaperTask extends AsyncTask<Void, Void, Void>
	{
		boolean isWallpaperSet = false;

		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplication(), "Setting wallpaper, please wait...", Toast.LENGTH_SHORT).show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// The image link gets the same "/236x" to "/736x" path replacement as online
				// pages; a null currImageLink throws and is caught below, which reports failure.
				URL imageUrl = new URL(currImageLink.replaceAll("/236x", "/736x"));
				HttpURLConnection httpConn = (HttpURLConnection)imageUrl.openConnection();

				InputStream isWallImage = null;

				if(httpConn!=null)
					isWallImage = httpConn.getInputStream();

				if(isWallImage != null)
				{     
					try
					{
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplication());
						wallpaperManager.setStream(isWallImage);
						// Set only after setStream returns, so any failure leaves the flag false.
						isWallpaperSet = true;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// The stream is closed whether or not setting the wallpaper threw.
					isWallImage.close();
				}
				httpConn.disconnect();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the download and reports the outcome from the flag.
			Toast.makeText(getApplication(), isWallpaperSet ? "Setting wallpaper completed" : "Setting wallpaper failed", Toast.LENGTH_SHORT).show();
			GASessionManager.getInstance().trackEvent("ArticleView", "Button", "Wallpaper", 1);
			super.onPostExecute(result);
		}
	}

	// Opens the Twitter app's compose activity directly with the title, feed name and a shortened
	// article link; onPostExecute reports when the app is missing.
	private class TwitterShareTask extends AsyncTask<Void, Void, Void>
	{
		boolean isAppInstalled = false;

		@Override
		protected Void doInBackground(Void... params) {

			String packageName = "com.twitter.android";
			PackageInfo pInfo;

			pInfo = Utilities.appInstalledOrNot(getApplication(), packageName);
			if(pInfo != null)
			{
				String className = "com.twitter.android.PostActivity";
				// The compose class name depends on the installed versionCode: below 1000440 the
				// first name is kept, from 1000440 up to 3000489 the applib name is used, and from
				// 3000490 on the composer name.
				if(pInfo.versionCode >= 1000440 && pInfo.versionCode < 3000490)
					className = "com.twitter.applib.PostActivity";
				else if(pInfo.versionCode >= 3000490)
					className = "com.twitter.applib.composer.TextFirstComposerActivity";

				isAppInstalled = true;
				// Prepare Intent
				Intent trIntent = new Intent(Intent.ACTION_SEND);
				trIntent.setType("text/plain");
				trIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				trIntent.setClassName(packageName, className);
				trIntent.putExtra(Intent.EXTRA_SUBJECT, currArticleTitle+" - "+currFeedName);
				trIntent.putExtra(Intent.EXTRA_TEXT, currArticleTitle+" - "+currFeedName+"\n"+CreateUrl(currArticleURL)+"\nshared via www.app-home.example");

				// Checked just before launching, so a task cancelled in onDestroy does not start
				// the compose screen.
				if(!isCancelled())
					startActivity(trIntent);
			}
			else
			{
				isAppInstalled = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs only for a task that was not cancelled, and shows the message when the package
			// lookup failed.
			if(!isAppInstalled)
				Toast.makeText(getApplication(), "Twitter App is not installed on your device!", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
}
