/*
 * Shows a web page named by the launching intent inside a WebView, with a title bar, a logo button
 * that returns to the feed list, and a pop-up overflow menu. onCreate picks a layout by device
 * type, builds the menu, then sets up the WebView with JavaScript, DOM storage and a fixed user
 * agent, and loads the "ARTICLEURL" extra. The inner client keeps every navigation inside the view
 * and toggles the progress bar. It also watches each loaded resource: a home-feed request copies
 * the session cookie into "MISCSAVEDPREFS", and a logout request clears cookies and resets the
 * stored value. When the activity was opened on the login page, a captured cookie finishes it with
 * RESULT_OK and a PINTERESTLOGGEDIN broadcast, or with RESULT_CANCELED on failure.
 */
package net.dravedex.android.pinhog3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

@SuppressLint("SetJavaScriptEnabled")
public class ArticleWebViewActivity extends Activity {
	/**
	 * Action string used for both the result intent and the app-wide broadcast sent after a login
	 * cookie is saved.
	 */
	public static final String PINTERESTLOGGEDIN = "PINTERESTLOGGEDIN";
	/**
	 * Preference key in "MISCSAVEDPREFS" under which the extracted session cookie value is stored.
	 */
	public static final String PINTERESTCOOKIE = "PINTERESTCOOKIE";
	/**
	 * Value written under PINTERESTCOOKIE on logout in place of a real cookie.
	 */
	public static final String PINCOOKIEDEFAULT = "PINCOOKIEDEFAULT";
	public static final String USERAGENTSTRING = "Mozilla/5.0 (MeeGo; NokiaN9) AppleWebKit/534.13 (KHTML, like Gecko) NokiaBrowser/8.5.0 Mobile Safari/534.13";
	public static final String ISFULLREADERMODE = "ISFULLREADERMODE";
	/**
	 * Ids given to each ActionItem and matched again in the QuickAction click switch.
	 */
	private static final int MENU_SOURCES = 1, MENU_PREFERENCES = 2, MENU_INFO = 3;
	private WebView wvArticleView;
	 ProgressBar pBarWebProgress = null;
	 /**
	  * Read from the intent in onCreate; the client compares it with the login URL to choose the
	  * login flow, and reloads it after a home-feed request on other pages.
	  */
	 private String articleUrl = null;
	 /**
	  * Built by createOverFlowMenu; the button listener, onKeyUp and onConfigurationChanged all
	  * assume it is already set.
	  */
	 private QuickAction quickAction = null;
	 
	 SharedPreferences sfMiscPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These Utilities calls set the device flags that getScalingOrSpecialDevice reads just
		// below, so they must run before the layout is chosen.
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.setSampleRateMultiplier(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		
		// Scaling or special devices get articlewebview_k with a 36sp login title; all others get
		// articlewebview_a with 24sp.
		if (Utilities.getScalingOrSpecialDevice()) { 
			setContentView(R.layout.articlewebview_k);
			TextView tvSourceName = (TextView) findViewById(R.id.tvSourceName);
			String sourceName = getIntent().getStringExtra("SOURCENAME");
			tvSourceName.setText(sourceName);
			
			if (sourceName.equalsIgnoreCase("Pinterest Login")) {
				tvSourceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
			}
		}
		else {
			setContentView(R.layout.articlewebview_a);
			TextView tvSourceName = (TextView) findViewById(R.id.tvSourceName);
			String sourceName = getIntent().getStringExtra("SOURCENAME");
			tvSourceName.setText(sourceName);
			
			if (sourceName.equalsIgnoreCase("Pinterest Login")) {
				tvSourceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}
		}
		
		
		// Runs before the overflow button listener is attached, so quickAction is never null when
		// tapped.
		createOverFlowMenu();

		GASessionManager.incrementActivityCount(getApplication());
		this.pBarWebProgress = (ProgressBar) findViewById(R.id.pbWebProgress);
		this.pBarWebProgress.setVisibility(ProgressBar.VISIBLE);
		 // The same "MISCSAVEDPREFS" file holds the stored Pinterest cookie.
		 this.sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", MODE_PRIVATE);
		 
		TextView tvSourceName = (TextView) findViewById(R.id.tvSourceName);
		tvSourceName.setText(getIntent().getStringExtra("SOURCENAME"));


		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "Logo", 1);
				ArticleWebViewActivity.this.finish();
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an RssActivity already in the back stack and
				// drops the activities above it, instead of stacking a new one.
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});

		ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
		ibOverFlow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
				GASessionManager.getInstance().trackEvent("ArticleWebView", "Button", "OverFlow", 1);
			}
		});

		
		// Any exception here shows a toast and leaves the activity open with no page loaded.
		try {
		this.wvArticleView = (WebView) findViewById(R.id.wvArticleWebView);
		this.wvArticleView.getSettings().setJavaScriptEnabled(true);
		this.wvArticleView.getSettings().setDomStorageEnabled(true);
		this.wvArticleView.getSettings().setUserAgentString(USERAGENTSTRING);
		this.wvArticleView.setWebChromeClient(new WebChromeClient());
		
			// The client is attached before loadUrl, so resource loads of the first page already
			// pass through onLoadResource.
			this.wvArticleView.setWebViewClient(new ArticleWebViewClient());
			this.articleUrl = getIntent().getStringExtra("ARTICLEURL");
			this.wvArticleView.loadUrl(this.articleUrl);
		} catch (Exception e) {
			Toast.makeText(getApplication(), "Out of memory, please try reducing image quality via Preferences", Toast.LENGTH_LONG).show();
			Log.e("ArtucleWebView loadUrl exception", e.toString());
			e.printStackTrace();
		}

		GASessionManager.getInstance().trackPageView("ArticleWebView");
		
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView's cached memory before the analytics activity count is lowered.
		this.wvArticleView.freeMemory();
		System.gc();
		GASessionManager.decrementActivityCount();
	}

	public void createOverFlowMenu() {

		ActionItem aiSources = new ActionItem(MENU_SOURCES, "Channels", getResources().getDrawable(R.drawable.ic_menu_database));
		 
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, "Preferences", getResources().getDrawable(R.drawable.ic_menu_preferences));
		ActionItem aiInfo = new ActionItem(MENU_INFO, "Info/Help", getResources().getDrawable(R.drawable.ic_menu_info_details));

		  quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
		quickAction.addActionItem(aiSources);
		quickAction.addActionItem(aiPreferences);
		quickAction.addActionItem(aiInfo);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case MENU_SOURCES:
					Intent channelIntent = new Intent(getApplication(), ChannelListActivity.class);
					startActivity(channelIntent);
					GASessionManager.getInstance().trackEvent("ArticleWebView", "Menu", "Channels", 1);
					break;
				case MENU_PREFERENCES:
					Intent prefIntent = new Intent(getApplication(), Preferences.class);
					startActivity(prefIntent);
					GASessionManager.getInstance().trackEvent("ArticleWebView", "Menu", "Preferences", 1);
					break;
				case MENU_INFO:
					Intent infoIntent = new Intent(getApplication(), InformationActivity.class); 
				startActivity(infoIntent);
				GASessionManager.getInstance().trackEvent("ArticleWebView", "Menu", "Info", 1);
					break;
				}
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Closes any open pop-up menu before the configuration change is handled.
		quickAction.dismiss();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same pop-up, anchored to the overflow button, and
		// consumes the event; other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
			ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
			quickAction.show(ibOverFlow);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private class ArticleWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link in this same view and returns true, so the system never hands the
			// URL to another app.
			view.loadUrl(url);
			return true;
		}

		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pBarWebProgress.setVisibility(ProgressBar.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pBarWebProgress.setVisibility(ProgressBar.GONE);
			
		}
	    
	    /**
	     * Runs once per resource the page requests. The three home-feed checks are independent, so
	     * on the login page a matching request saves the cookie in the first check and again in
	     * the third. On any other page, the second and third checks each save it.
	     */
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    	// If articleUrl is https://m.pinterest.com/login/ this activity was opened to log in to Pinterest
	    		if (url.contains("http://www.pinterest.com/resource/UserHomefeedResource/get/")
	    				&& articleUrl.equalsIgnoreCase("https://m.pinterest.com/login/")) {
	    			// We've found a url that corresponds to getting Pinterests Home feed so, get the cookie and store for
	    			//future use into sfMiscPrefs
	    			boolean blnSuccess = writePinterestCookie(url);
	    			//If successful broadcast the login and return it as result
	    			if (blnSuccess) {
	    				Toast.makeText(getApplication(), "Logged in successfully", Toast.LENGTH_SHORT).show();
	    				// The same intent is set as the activity result and also broadcast, so
	    				// both the caller and any registered receiver hear of the login.
	    				Intent intent = new Intent(PINTERESTLOGGEDIN);
	    				setResult(RESULT_OK, intent);
	    				getApplication().sendBroadcast(intent);
	    			}
	    			else {
	    				//If cookie storage was unsuccessful
	    				setResult(RESULT_CANCELED, null);
	    				Toast.makeText(getApplication(), "Logged in failed", Toast.LENGTH_SHORT).show();
	    			}
	    			// Finish WebViewActivity
	    			finish();
	    		}
	    		
	    		// On pages other than login, a home-feed request sends the view back to the
	    		// original URL and still captures the cookie.
	    		if (url.contains("http://www.pinterest.com/resource/UserHomefeedResource/get/") && !articleUrl.equalsIgnoreCase("https://m.pinterest.com/login/") ) {
	    			//Switch to initial URL page
	    			view.loadUrl(articleUrl);
	    			//Get cookie present in URL
	    			writePinterestCookie(url);
	    		}
	    		
	    		if (url.contains("http://www.pinterest.com/resource/UserHomefeedResource/get/")) {
	    			writePinterestCookie(url);
	    		}
	    		
	    		//If a URL that corresponds to a logout occurs, then delete saved cookie
	    		if (url.contains("pinterest.com/logout/")) {
	    			// removeAllCookie clears every WebView cookie, not just this site's, before
	    			// the stored value is reset to PINCOOKIEDEFAULT.
	    			CookieManager cookieMgr = CookieManager.getInstance();
		    		cookieMgr.removeAllCookie();
	    				Toast.makeText(getApplication(), "Logged out successfully", Toast.LENGTH_SHORT).show();
	    				SharedPreferences.Editor editor = sfMiscPrefs.edit();
	    				editor.putString(PINTERESTCOOKIE, PINCOOKIEDEFAULT);
	    				// commit writes synchronously, so the reset is saved before finish runs.
	    				editor.commit();
	    		   			// Finish WebViewActivity
	    		   			finish();
	    		}
	    		super.onLoadResource(view, url);
	    	}
	    
	    
	    /**
	     * Returns true only when a "_pinterest_sess" entry containing a quote is found and stored;
	     * otherwise the saved preference is left unchanged.
	     */
	    private boolean writePinterestCookie(final String url) {
	    	//Assume unsuccessful cookie read until proven otherwise
	    	boolean blnSuccess = false;
	    	//Get the cookie from the url via cookiemanager to be sure
			CookieManager cookieMgr = CookieManager.getInstance();
	    	String cookie = cookieMgr.getCookie(url);
	    	// Splitting the cookie header on ";" keeps the leading space of each later entry, so
	    	// the checks below use contains and indexOf rather than exact matches.
	    	String[] pinterestCookieWithNameArray = Pattern.compile(";").split(cookie);
	    	//Iterate through array until found start of cookie like string
	    	//And save cookie into SharePrefences
	    	int i = 0;
	    	for (; i<pinterestCookieWithNameArray.length; i++) {
		    	if (pinterestCookieWithNameArray[i].contains("_pinterest_sess")) {
		    		//Get name value pair cookie is in quotes  i.e. cookie_name="value"
		    		String pinterestCookieWithName = pinterestCookieWithNameArray[i];
		    		// Example: for _pinterest_sess="abc" the first quote is at 16 and the last at
		    		// 20, so substring(17, 20) stores abc. With a single quote both indexes are
		    		// equal, which yields an empty string that is still stored and reported as
		    		// success.
		    		int frstIndx = pinterestCookieWithName.indexOf("\"");
		    		int lastIndx = pinterestCookieWithName.lastIndexOf("\"");
		    		if (frstIndx != -1 && lastIndx != -1) {
		    			String pinterestCookie = pinterestCookieWithName.substring(frstIndx+1, lastIndx);
		        		SharedPreferences.Editor editor = sfMiscPrefs.edit();
			    		editor.putString(PINTERESTCOOKIE, pinterestCookie);
			    		editor.commit();
			    		blnSuccess = true;
		    		}
		    		// Stops at the first entry naming the session cookie, whether or not a value
		    		// was extracted from it.
		    		break;
		    	}
	    	}
	    	return blnSuccess;
	
	    }
	}
}
