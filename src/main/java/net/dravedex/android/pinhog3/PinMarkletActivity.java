/*
 * Pins a page shared to the app as intent text by loading it in a WebView and injecting
 * Pinterest's bookmarklet script once each page finishes loading. A stored cookie preference
 * decides whether the user counts as logged in to Pinterest. If none is saved, a login page opens
 * for a result, and the shared URL loads only after onActivityResult reports RESULT_OK. Tapping
 * the title or the logo closes this screen and brings RssActivity forward.
 */
package net.dravedex.android.pinhog3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

@SuppressLint("SetJavaScriptEnabled")
public class PinMarkletActivity extends Activity {
	/**
	 * The javascript: URL appends a script element that loads pinmarklet.js, and the random r
	 * query value gives each injection a different URL.
	 */
	public static final String PINMARKLETSCRIPT = "javascript:void((function(){var e=document.createElement('script');e.setAttribute('type','text/javascript');e.setAttribute('charset','UTF-8');e.setAttribute('src','https://assets.pinterest.com/js/pinmarklet.js?r='+Math.random()*99999999);document.body.appendChild(e)})());";
	private WebView wvArticleView;
	ProgressBar pBarWebProgress = null;
	/**
	 * Request code for the Pinterest login activity; Preferences uses the same value for its own
	 * login request.
	 */
	public static final int PINTERESTLOGINACTIVITY = 19000;
	SharedPreferences sfMiscPrefs;
	private String articleUrl = null;
	private boolean isPinterestLoggedIn = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.setSampleRateMultiplier(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		if (Utilities.getScalingOrSpecialDevice()) {
			setContentView(R.layout.articlewebview_k);
			((TextView) findViewById(R.id.tvSourceName)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 36);
		} else {
			setContentView(R.layout.articlewebview_a);
			((TextView) findViewById(R.id.tvSourceName)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 24);
		}
		GASessionManager.incrementActivityCount(getApplication());
		pBarWebProgress = (ProgressBar) findViewById(R.id.pbWebProgress);
		pBarWebProgress.setVisibility(View.VISIBLE);
		sfMiscPrefs = getApplication().getSharedPreferences(
				"MISCSAVEDPREFS", MODE_PRIVATE);
		TextView tvPinHog = (TextView) findViewById(R.id.tvSourceName);
		tvPinHog.setText("Pin via PinHog");
		tvPinHog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GASessionManager.getInstance().trackEvent("PinMarklet",
						"Button", "pinhog", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(),
						RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GASessionManager.getInstance().trackEvent("PinMarklet",
						"Button", "Logo", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(),
						RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		findViewById(R.id.ibOverFlow).setVisibility(View.GONE);
		// The default string is a sentinel meaning no cookie has been saved; the comparison
		// ignores case.
		if (sfMiscPrefs.getString("PINTERESTCOOKIE",
				"PINCOOKIEDEFAULT").equalsIgnoreCase(
				"PINCOOKIEDEFAULT")) {
			isPinterestLoggedIn = false;
			Intent webIntent = new Intent(getApplication(),
					ArticleWebViewActivity.class);
			webIntent.putExtra("ARTICLEURL",
					"https://m.pinterest.com/login/");
			webIntent.putExtra("SOURCENAME", "Pinterest Login");
			// isPinterestLoggedIn stays false here, so the load below is skipped and left to
			// onActivityResult.
			startActivityForResult(webIntent, PINTERESTLOGINACTIVITY);
		} else
			isPinterestLoggedIn = true;
		try {
			wvArticleView = (WebView) findViewById(R.id.wvArticleWebView);
			wvArticleView.getSettings().setJavaScriptEnabled(true);
			wvArticleView.getSettings().setDomStorageEnabled(true);
			wvArticleView
					.getSettings()
					.setUserAgentString(
							"Mozilla/5.0 (MeeGo; NokiaN9) AppleWebKit/534.13 (KHTML, like Gecko) NokiaBrowser/8.5.0 Mobile Safari/534.13");
			wvArticleView.setWebViewClient(new ArticleWebViewClient());

			// Without EXTRA_TEXT, articleUrl stays null.
			if (getIntent().hasExtra(Intent.EXTRA_TEXT))
				articleUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (isPinterestLoggedIn) {
				// Only URLs beginning with "http" (this includes "https") are loaded; anything
				// else ends the activity with a toast.
				if (articleUrl.startsWith("http"))
					wvArticleView.loadUrl(articleUrl);
				else {
					Toast.makeText(getApplication(),
							"Unable to pin, invalid URL", Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}
		} catch (Exception e) {
			// Any failure while setting up the WebView or loading the URL ends the activity after
			// a toast.
			Log.e("PinMarklet loadUrl exception", e.toString());
			e.printStackTrace();
			Toast.makeText(getApplication(),
					"Unable to pin, unknown error", Toast.LENGTH_LONG).show();
			finish();
		}
		GASessionManager.getInstance().trackPageView("PinMarkletView");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PINTERESTLOGINACTIVITY) {
			if (resultCode == Activity.RESULT_OK) {
				isPinterestLoggedIn = true;
				// articleUrl is null-checked here because the shared intent may have carried no
				// text.
				if (articleUrl != null && articleUrl.startsWith("http"))
					wvArticleView.loadUrl(articleUrl);
				else {
					Toast.makeText(getApplication(),
							"Unable to pin, invalid URL", Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}
			// A cancelled login closes the screen; any other result code leaves it open with
			// nothing loaded.
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wvArticleView.freeMemory();
		wvArticleView.destroy();
		System.gc();
		GASessionManager.decrementActivityCount();
	}

	private class ArticleWebViewClient extends WebViewClient {

		/**
		 * Loads every navigated link in this same WebView and returns true to mark it handled, so
		 * the script injection below also runs on those pages.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pBarWebProgress.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every finished page load, including pages reached by links, so the pin
			// picker appears on whatever page is showing.
			view.loadUrl(PINMARKLETSCRIPT);
			pBarWebProgress.setVisibility(View.GONE);
		}
	}

}
