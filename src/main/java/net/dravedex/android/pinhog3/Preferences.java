/*
 * Shows the settings screen and reacts to setting changes through a listener on the default
 * SharedPreferences. A second store, MISCSAVEDPREFS, holds the Pinterest cookie sentinel and the
 * saved Facebook token and expiry, which onCreate restores into the Facebook object. The listener
 * handles several jobs by key: restarting the process after a scaling change, updating image
 * sampling, Pinterest login or logout, scheduling or cancelling the refresh alarm, and Facebook
 * login or logout. Login results return through onActivityResult. Each time the window regains
 * focus, a delayed check unchecks the Facebook box if the session is no longer valid.
 */
package net.dravedex.android.pinhog3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

public class Preferences extends PreferenceActivity {

	SharedPreferences sharedPrefs;
	SharedPreferences sfMiscPrefs;
	Context context;
	private Facebook facebook = null;
	Handler fbLoginHandler = new Handler();
	/**
	 * Clears the Facebook object's token and expiry and unchecks the box when the session is
	 * invalid; it runs 200 ms after the window gains focus, for example after the auth dialog
	 * closes.
	 */
	Runnable fbLoginRunnable = new Runnable() {
		@Override
		public void run() {
			if (!facebook.isSessionValid()) {
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				((CheckBoxPreference) findPreference(getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN)))
						.setChecked(false);
			}
		}
	};
	Handler restartHandler = new Handler();
	/**
	 * Ends the app's own process so the chosen scaling takes effect on the next start, as the
	 * toast tells the user.
	 */
	Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		addPreferencesFromResource(R.xml.userpreferences);
		if (Utilities.getScalingOrSpecialDevice()) {
			setContentView(R.layout.preferenceview_k);
		} else {
			setContentView(R.layout.preferenceview_a);
		}
		context = this;
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		sfMiscPrefs = getApplication().getSharedPreferences(
				"MISCSAVEDPREFS", MODE_PRIVATE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
				getApplication());
		// The token and expiry are cleared before the saved values are restored, so a missing
		// token or a zero expiry leaves them cleared.
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		String fb_access_token = sfMiscPrefs.getString(
				"FB_ACCESS_TOKEN", null);
		long fb_access_expires = sfMiscPrefs.getLong(
				"FB_ACCESS_EXPIRES", 0);
		if (fb_access_token != null)
			facebook.setAccessToken(fb_access_token);
		if (fb_access_expires != 0)
			facebook.setAccessExpires(fb_access_expires);
		TextView tvPinHog = (TextView) findViewById(R.id.tvAppName);
		tvPinHog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GASessionManager.getInstance().trackEvent("Preferences",
						"Button", "pinhog", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(),
						RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		if (Utilities.getIsLargeScreen())
			tvPinHog.setVisibility(View.VISIBLE);
		else
			tvPinHog.setVisibility(View.GONE);
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GASessionManager.getInstance().trackEvent("Preferences",
						"Button", "Logo", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(),
						RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		// Devices flagged as special cannot change the scaling option.
		if (Utilities.checkIfSpecialDevice())
			((ListPreference) findPreference(getString(R.string.PREF_SCALING_OPTION)))
					.setEnabled(false);
		// On screens that are not large, scaling is forced to "normal". This write happens before
		// the listener is registered, so it does not trigger a restart.
		if (Utilities.checkIfLargeScreen(getApplication()) == false) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(getResources().getString(R.string.PREF_SCALING_OPTION), "normal");
			editor.commit();
			((PreferenceCategory) findPreference(getString(R.string.PREF_USER_INTERFACE))).setEnabled(false);
		}
		// The checkbox mirrors whether a Pinterest cookie is saved, using the same sentinel test
		// as PinMarkletActivity.
		if (sfMiscPrefs.getString("PINTERESTCOOKIE",
				"PINCOOKIEDEFAULT").equalsIgnoreCase(
				"PINCOOKIEDEFAULT"))
			((CheckBoxPreference) findPreference(getString(R.string.PREF_IS_PINTEREST_LOGGEDIN)))
					.setChecked(false);
		else
			((CheckBoxPreference) findPreference(getString(R.string.PREF_IS_PINTEREST_LOGGEDIN)))
					.setChecked(true);
		GASessionManager.incrementActivityCount(getApplication());
		// A single listener serves every key. Each branch compares the key with a string resource,
		// and more than one branch can match in principle.
		sfListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					final SharedPreferences prefs, String key) {
				if (key.equals(getResources().getString(
						R.string.PREF_SCALING_OPTION))) {
					Toast.makeText(
							getApplication(),
							"Restarting PinHog for scaling to take effect...",
							Toast.LENGTH_LONG).show();
					// Removing any pending restart first means several changes within one second
					// cause a single kill, one second after the last change.
					restartHandler.removeCallbacks(restartRunnable);
					restartHandler.postDelayed(restartRunnable, 1000);
				}
				if (key.equals(getResources()
						.getString(R.string.PREF_IMAGE_SCALING))) {
					Utilities.setSampleRateMultiplier(getApplication());
				}
				if (key.equals(getResources().getString(
						R.string.PREF_IS_PINTEREST_LOGGEDIN))) {
					// Checked opens the login page for a result; onActivityResult unchecks the box
					// if the login is cancelled.
					if (prefs.getBoolean(
							getResources().getString(
									R.string.PREF_IS_PINTEREST_LOGGEDIN),
							false)) {
						Intent webIntent = new Intent(getApplication(),
								ArticleWebViewActivity.class);
						webIntent.putExtra("ARTICLEURL",
								"https://m.pinterest.com/login/");
						webIntent.putExtra("SOURCENAME",
								"Pinterest Login");
						startActivityForResult(webIntent,
								PinMarkletActivity.PINTERESTLOGINACTIVITY);
					} else {
						// The sync manager is created before the cookie manager is used. All
						// WebView cookies are removed, and the cookie value is reset to the
						// sentinel so PinMarkletActivity treats the user as logged out.
						CookieSyncManager.createInstance(getApplication());
						CookieManager cookieMgr = CookieManager.getInstance();
						cookieMgr.removeAllCookie();
						Toast.makeText(getApplication(),
								"Logged out successfully", Toast.LENGTH_SHORT)
								.show();
						SharedPreferences.Editor editor = sfMiscPrefs.edit();
						editor.putString("PINTERESTCOOKIE",
								"PINCOOKIEDEFAULT");
						editor.commit();
					}
				}
				if (key.equals(getResources().getString(
						R.string.PREF_UPDATE_FREQ))) {
					// The same action and request code 0 produce a matching PendingIntent, so
					// cancel removes any alarm set earlier.
					AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
					final String ALARM_ACTION = "net.dravedex.android.pinhog3.ACTION_REFRESH_ARTCILES_ALARM";
					Intent intentToFire = new Intent(ALARM_ACTION);
					PendingIntent alarmIntent = PendingIntent.getBroadcast(
							getApplication(), 0, intentToFire, 0);
					if (prefs.getBoolean(
							getResources().getString(
									R.string.PREF_ENABLE_AUTO_UPDATE), false)) {
						alarms.cancel(alarmIntent);
						int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
						// Hours come from the frequency setting, defaulting to "6"; 6 hours gives
						// 6*60*60*1000 = 21,600,000 ms. The first refresh fires that long from now
						// and then repeats at the same interval.
						int updateFreq = Integer.valueOf(sharedPrefs
								.getString(getResources().getString(
										R.string.PREF_UPDATE_FREQ), "6"));
						long timeToRefresh = SystemClock.elapsedRealtime()
								+ updateFreq * 60 * 60 * 1000;
						alarms.setRepeating(alarmType, timeToRefresh, updateFreq
								* 60 * 60 * 1000, alarmIntent);
					} else {
						alarms.cancel(alarmIntent);
					}
				}
				// Toggling auto-update runs the same scheduling as a frequency change, so either
				// change leaves one alarm matching the current settings, or none.
				if (key.equals(getResources().getString(
						R.string.PREF_ENABLE_AUTO_UPDATE))) {
					AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
					final String ALARM_ACTION = "net.dravedex.android.pinhog3.ACTION_REFRESH_ARTCILES_ALARM";
					Intent intentToFire = new Intent(ALARM_ACTION);
					PendingIntent alarmIntent = PendingIntent.getBroadcast(
							getApplication(), 0, intentToFire, 0);
					if (prefs.getBoolean(
							getResources().getString(
									R.string.PREF_ENABLE_AUTO_UPDATE), false)) {
						alarms.cancel(alarmIntent);
						int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
						int updateFreq = Integer.valueOf(sharedPrefs
								.getString(getResources().getString(
										R.string.PREF_UPDATE_FREQ), "6"));
						long timeToRefresh = SystemClock.elapsedRealtime()
								+ updateFreq * 60 * 60 * 1000;
						alarms.setRepeating(alarmType, timeToRefresh, updateFreq
								* 60 * 60 * 1000, alarmIntent);
					} else {
						alarms.cancel(alarmIntent);
					}
				}
				if (key.equals(getResources().getString(
						R.string.PREF_IS_FACEBOOK_LOGGEDIN))) {
					if (prefs.getBoolean(getResources().getString(
							R.string.PREF_IS_FACEBOOK_LOGGEDIN), false)) {
						// Authorization starts only when the session is invalid. On success, the
						// token and expiry are saved so the next onCreate can restore them.
						if (!facebook.isSessionValid()) {
							facebook.setAccessToken(null);
							facebook.setAccessExpires(0);
							facebook.authorize((Activity) context,
									new Facebook.DialogListener() {
										@Override
										public void onComplete(Bundle values) {
											SharedPreferences.Editor editor = sfMiscPrefs
													.edit();
											editor.putString(
													"FB_ACCESS_TOKEN",
													facebook.getAccessToken());
											editor.putLong(
													"FB_ACCESS_EXPIRES",
													facebook.getAccessExpires());
											editor.commit();
										}

										@Override
										public void onFacebookError(
												FacebookError e) {
											// Errors are only printed and the box stays checked;
											// the focus-triggered check unchecks it if no valid
											// session results.
											e.printStackTrace();
										}

										@Override
										public void onError(DialogError e) {
											e.printStackTrace();
										}

										@Override
										public void onCancel() {
											((CheckBoxPreference) findPreference(getString(R.string.PREF_IS_FACEBOOK_LOGGEDIN)))
													.setChecked(false);
										}
									});
						}
					} else {
						// Revoking and logging out run on a background thread because
						// facebook.request performs network I/O and may throw IOException.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Bundle fbParams = new Bundle();
									fbParams.putString("method",
											"auth.revokeAuthorization");
									facebook.request(fbParams);
									facebook.logout(context);
									SharedPreferences.Editor editor = sfMiscPrefs
											.edit();
									// Storing null removes the key, so onCreate reads null again
									// and leaves the token unset.
									editor.putString(
											"FB_ACCESS_TOKEN", null);
									editor.putLong("FB_ACCESS_EXPIRES",
											0);
									editor.commit();
								} catch (MalformedURLException e1) {
									e1.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		};
		sharedPrefs.registerOnSharedPreferenceChangeListener(sfListener);
	}

	SharedPreferences.OnSharedPreferenceChangeListener sfListener;

	@Override
	protected void onDestroy() {
		// Unregistered here so the listener, which refers to this activity, stops receiving
		// changes once the activity is destroyed.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(sfListener);
		GASessionManager.decrementActivityCount();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PinMarkletActivity.PINTERESTLOGINACTIVITY) {
			// Unchecking the box persists the value and fires the listener's logout branch, which
			// clears cookies and resets the stored cookie.
			if (resultCode == Activity.RESULT_CANCELED) {
				((CheckBoxPreference) findPreference(getString(R.string.PREF_IS_PINTEREST_LOGGEDIN)))
						.setChecked(false);
			}
		}
		// Every result is passed to the Facebook object so it can complete its own authorization
		// request.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Removing before posting keeps only one session check pending when focus changes
			// quickly.
			fbLoginHandler.removeCallbacks(fbLoginRunnable);
			fbLoginHandler.postDelayed(fbLoginRunnable, 200);
		}
	}
}
