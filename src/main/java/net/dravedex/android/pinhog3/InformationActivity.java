/*
 * Presents a portrait-only screen of share, feedback, rate and help actions, each button or label
 * wired to a private method that starts an Intent or a Facebook SDK dialog. Every action first
 * shows the pBarWaiting spinner. onPause hides the spinner when the started activity comes to the
 * front; the Facebook web path and the missing-Twitter path hide it themselves. Facebook sharing
 * uses the installed app if there is one. Otherwise it restores a saved token, authorizes when the
 * session is not valid, and posts through postToFacebook. onActivityResult passes results to the
 * Facebook object so that authorization can finish.
 */
package net.dravedex.android.pinhog3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

import org.json.JSONStringer;

public class InformationActivity extends Activity {
	Context context;
	ProgressBar pBarWaiting;
	SharedPreferences sharedPrefs;
	/**
	 * Private store for the saved Facebook access token and expiry; sharedPrefs holds the
	 * logged-in flag.
	 */
	SharedPreferences sfMiscPrefs;
	/**
	 * Created in onCreate and shared by sendToFaceBook, postToFacebook and onActivityResult.
	 */
	private Facebook facebook = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the device scaling flag and the large screen flag
		// must run before setContentView
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());

		// load views based on kindle device or android device
		if (Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.information_k);
		else
			setContentView(R.layout.information_a);

		// google analytics init
		GASessionManager.incrementActivityCount(getApplication());

		context = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		pBarWaiting = (ProgressBar) findViewById(R.id.pbWaiting);
		pBarWaiting.setVisibility(View.INVISIBLE);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		sfMiscPrefs = getApplication().getSharedPreferences(
				"MISCSAVEDPREFS", MODE_PRIVATE);
		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplication());

		ImageButton ibFacebook = (ImageButton) findViewById(R.id.ibFacebook);
		ibFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToFaceBook();
			}
		});

		ImageButton ibTwitter = (ImageButton) findViewById(R.id.ibTwitter);
		ibTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToTwitter();
			}
		});

		ImageButton ibEmail = (ImageButton) findViewById(R.id.ibEmail);
		ibEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToEmail();
			}
		});

		ImageButton ibFeedback = (ImageButton) findViewById(R.id.ibFeedback);
		ibFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});

		ImageButton ibRate = (ImageButton) findViewById(R.id.ibRate);
		// The two checks are independent; for any other market the Rate button keeps the layout's
		// image.
		if (Utilities.getMarket() == Utilities.Market.AmazonMarket)
			ibRate.setBackgroundResource(R.drawable.amazonappstore);
		if (Utilities.getMarket() == Utilities.Market.BarnesMarket)
			ibRate.setBackgroundResource(R.drawable.barnesappstore);
		ibRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rateOnMarket();
			}
		});

		ImageButton ibHelp = (ImageButton) findViewById(R.id.ibHelp);
		ibHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing here means leaving the help screen does not return to this one.
				startHelpView();
				finish();
			}
		});

		TextView tvFeedback = (TextView) findViewById(R.id.tvFeedback);
		tvFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});
		TextView tvRate = (TextView) findViewById(R.id.tvRate);
		tvRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rateOnMarket();
			}
		});
		TextView tvHelp = (TextView) findViewById(R.id.tvHelp);
		tvHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startHelpView();
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		pBarWaiting.setVisibility(View.INVISIBLE);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		GASessionManager.decrementActivityCount();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded so the authorization started in sendToFaceBook can reach its
		// DialogListener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Listener for the feed dialog; it only logs errors, and completion and cancel have no effect.
	 */
	private class PostDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}

		@Override
		public void onCancel() {
		}
	}

	private void sendToFaceBook() {
		pBarWaiting.setVisibility(View.VISIBLE);
		String packageName = "com.facebook.katana";

		// open facebook for posting if it is installed on the user's device
		PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(),
				packageName);
		// A non-null PackageInfo means the package is installed, so the share intent targets its
		// activity directly.
		if (pInfo != null) {
			String className = "com.facebook.katana.ShareLinkActivity";

			// The target activity class depends on the installed versionCode: at or above 91499
			// the composer handler class replaces ShareLinkActivity.
			if (pInfo.versionCode >= 91499) {
				className = "com.facebook.katana.activity.composer.ImplicitShareIntentHandler";
			}

			Intent fbIntent = new Intent(android.content.Intent.ACTION_SEND);
			fbIntent.setType("text/plain");
			fbIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			fbIntent.setClassName(packageName, className);
			fbIntent.putExtra(Intent.EXTRA_TEXT, "www.app.example");
			startActivity(fbIntent);
		} else {
			// open web based facebook dialogue for posting

			facebook.setAccessToken(null);
			// The object is reset before loading saved values; a missing token (null) or expiry
			// (0) leaves that value cleared.
			facebook.setAccessExpires(0);
			String fb_access_token = sfMiscPrefs.getString(
					"FB_ACCESS_TOKEN", null);
			long fb_access_expires = sfMiscPrefs.getLong(
					"FB_ACCESS_EXPIRES", 0);
			if (fb_access_token != null) {
				facebook.setAccessToken(fb_access_token);
			}
			if (fb_access_expires != 0) {
				facebook.setAccessExpires(fb_access_expires);
			}

			// If the restored session is not valid it is cleared again and authorization starts.
			// On success the new token and expiry are saved, the logged-in preference is set true,
			// and the post dialog opens. On cancel the preference is set false. Errors are only
			// logged.
			if (!facebook.isSessionValid()) {
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				facebook.authorize((Activity) context, new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						SharedPreferences.Editor editor = sfMiscPrefs
								.edit();
						editor.putString("FB_ACCESS_TOKEN",
								facebook.getAccessToken());
						editor.putLong("FB_ACCESS_EXPIRES",
								facebook.getAccessExpires());
						editor.commit();

						editor = sharedPrefs.edit();
						editor.putBoolean(getResources().getString(
								R.string.PREF_IS_FACEBOOK_LOGGEDIN), true);
						editor.commit();

						postToFacebook();
					}

					@Override
					public void onFacebookError(FacebookError e) {
						e.printStackTrace();
					}

					@Override
					public void onError(DialogError e) {
						e.printStackTrace();
					}

					@Override
					public void onCancel() {
						SharedPreferences.Editor editor = sharedPrefs
								.edit();
						editor.putBoolean(getResources().getString(
								R.string.PREF_IS_FACEBOOK_LOGGEDIN), false);
						editor.commit();
					}
				});
			} else {
				postToFacebook();
			}
			// Hidden as soon as authorization or the dialog has been started, not when it
			// finishes.
			pBarWaiting.setVisibility(View.INVISIBLE);
		}
	}

	private void sendToTwitter() {
		pBarWaiting.setVisibility(View.VISIBLE);
		String packageName = "com.twitter.android";
		PackageInfo pInfo = Utilities.appInstalledOrNot(getApplication(),
				packageName);
		if (pInfo != null) {
			String className = "com.twitter.android.PostActivity";

			// Class choice by versionCode: below 1000440 keeps PostActivity, from 1000440 up to
			// but not including 3000490 uses applib.PostActivity, and 3000490 or above uses the
			// composer class; for example, 2000000 gets applib.PostActivity.
			if (pInfo.versionCode >= 1000440 && pInfo.versionCode < 3000490) {
				className = "com.twitter.applib.PostActivity";
			} else if (pInfo.versionCode >= 3000490) {
				className = "com.twitter.applib.composer.TextFirstComposerActivity";
			}

			Intent trIntent = new Intent(android.content.Intent.ACTION_SEND);
			trIntent.setType("text/plain");
			trIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			trIntent.setClassName(packageName, className);
			trIntent.putExtra(Intent.EXTRA_TEXT,
					"Checkout PinHog, the best Android app for Pinterest: www.app.example");
			startActivity(trIntent);
		} else {
			// No activity starts on this path, so onPause will not hide the spinner and it is
			// hidden here.
			Toast.makeText(getApplication(),
					"Twitter is not installed on your device",
					Toast.LENGTH_SHORT).show();
			pBarWaiting.setVisibility(View.INVISIBLE);
		}
	}

	private void sendToEmail() {
		pBarWaiting.setVisibility(View.VISIBLE);
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// The rfc822 type limits the chooser to apps that handle mail messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, "PinHog: Android app for Pinterest");
		i.putExtra(Intent.EXTRA_TEXT,
				"Checkout PinHog, the best Android app for Pinterest: www.app.example");
		startActivity(Intent.createChooser(i, "Send to:"));
	}

	private void sendFeedBack() {
		pBarWaiting.setVisibility(View.VISIBLE);
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		String subject = "Feedback for PinHog";
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		String[] emailId = { "feedback@mail.example" };
		// EXTRA_EMAIL takes an array of addresses, which prefills the recipient.
		i.putExtra(Intent.EXTRA_EMAIL, emailId);
		startActivity(Intent.createChooser(i, "Send to:"));
	}

	private void rateOnMarket() {
		pBarWaiting.setVisibility(View.VISIBLE);

		Intent intent = new Intent();
		// The Barnes store is opened with its own action and an EAN extra rather than a URI;
		// unknown markets fall back to the Amazon URI.
		switch (Utilities.getMarket()) {
		case AndroidMarket:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.AndroidMarket)));
			break;
		case AmazonMarket:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.AmazonMarket)));
			break;
		case BarnesMarket:
			intent.setAction("com.bn.sdk.shop.details");
			intent.putExtra("product_details_ean",
					getString(R.string.BarnesEAN));
			break;
		default:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.AmazonMarket)));
		}
		startActivity(intent);
	}

	private void startHelpView() {
		pBarWaiting.setVisibility(View.VISIBLE);

		Intent helpIntent = new Intent(getApplication(),
				HelpViewActivity.class);
		startActivity(helpIntent);
	}

	private void postToFacebook() {
		Bundle fbParams = new Bundle();
		// If building the actions JSON throws, the exception is logged, the actions parameter is
		// left out, and the feed dialog still opens with the link parameters.
		fbParams.putString("link", "www.app.example");
		fbParams.putString("redirect_uri", "http://www.app.example");
		try {
			fbParams.putString("actions", new JSONStringer()
					.object().key("name").value("Get PinHog Free")
					.key("link").value("http://www.app.example")
					.endObject().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Passes this activity as the context and reports the result to a PostDialogListener.
		facebook.dialog(context, "feed", fbParams, new PostDialogListener());
	}

}
