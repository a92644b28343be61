/*
 * Shows web search hits for text handed in by another screen as a tappable list. onCreate picks a
 * layout, wires the title and logo to go back to RssActivity, and starts a background task that
 * builds the query URL and fetches JSON through getJSONfromURL. Back on the UI thread, the task
 * parses each hit into a SearchLink, appends it to the shared searchLinks list and tells the
 * adapter to redraw. That same list backs both the adapter rows and the item click handler, so a
 * row's position picks the URL sent to PinMarkletActivity. onCreate and onDestroy move an activity
 * counter up and down in pairs.
 */
package net.dravedex.android.pinhog3;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the text passed in the SCANRESULTSTRING extra, runs a web search for it off the UI thread,
 * and lists the hits when it returns. Tapping a hit opens PinMarkletActivity with that
 * hit's URL.
 */
public class ScanResultSearchActivity extends Activity {
	public static final String SCANRESULTSTRING = "SCANRESULTSTRING";
	/**
	 * The literal xxx is the slot the encoded search text replaces; the rest of the link is kept
	 * as is.
	 */
	public static String searchEngineLink = "http://blekko.com/ws/?q=xxx+/json";
	private String scanResult = null;
	/**
	 * Filled only by onPostExecute; the adapter wraps this same list object, so adding to it and
	 * calling notifyDataSetChanged is enough to show new rows.
	 */
	private ArrayList<SearchLink> searchLinks = new ArrayList<SearchLink>();
	private SearchLinksListAdapter searchLinksListAdapter = null;

	// ---------------------------------------- ONCREATE & DESTROY METHODS
	// --------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ---------- Check touch and screen scaling ------------
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		// getView reads the same flag to choose its row layout, and the views looked up below must
		// exist in both screen layouts.
		if (Utilities.getScalingOrSpecialDevice()) {
			setContentView(R.layout.searchlist_k);
		} else {
			setContentView(R.layout.searchlist_a);
		}
		// Paired with the decrement in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());
		TextView tvPinHog = (TextView) findViewById(R.id.tvAppName);
		tvPinHog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GASessionManager.getInstance().trackEvent("Preferences",
						"Button", "pinhog", 1); // category, action, label, and
												// value.
				finish();
				Intent rssActivityIntent = new Intent(getApplication(),
						RssActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an RssActivity already in the task,
				// dropping the screens above it, instead of stacking a new one; finish() ends this
				// screen either way.
				rssActivityIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GASessionManager.getInstance().trackEvent("Preferences",
						"Button", "Logo", 1); // category, action, label, and
				// value.
				finish();
				Intent rssActivityIntent = new Intent(getApplication(),
						RssActivity.class);
				rssActivityIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		ListView searchListView = (ListView) findViewById(R.id.listView2);
		// onPostExecute runs on the main thread, which stays busy in onCreate until it returns, so
		// searchLinksListAdapter is already assigned when the result arrives.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					// scanResult is reused: first it holds the raw text, then the full query URL.
					scanResult = getIntent().getStringExtra(SCANRESULTSTRING);
					// The encoded text replaces "xxx" in the link, so "a b" becomes "?q=a+b+/json".
					scanResult = searchEngineLink.replace("xxx",
							URLEncoder.encode(scanResult, "UTF-8"));
					// Any exception while building the URL or fetching makes the task hand null to
					// onPostExecute.
					return ScanResultSearchActivity.getJSONfromURL(scanResult);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject scanResultObj) {
				// Any exception from here to the end of the loop lands in the catch below, and the
				// list keeps only the entries added before it.
				try {
					// A null result fails here, so a failed fetch shows the toast and an empty
					// list. Each hit needs all four keys, since getString throws on a missing one.
					JSONArray searchLinksArray = scanResultObj
							.getJSONArray("RESULT");
					// -------- Iterate to Parse the JSONData-----------------
					for (int i = 0; i < searchLinksArray.length(); i++) {
						SearchLink newSearchLink = new SearchLink();
						JSONObject newSearchLinkJSON = searchLinksArray
								.getJSONObject(i);
						newSearchLink.scanURL = newSearchLinkJSON.getString("url");
						newSearchLink.scanDescription = newSearchLinkJSON
								.getString("snippet");
						newSearchLink.scanTitle = newSearchLinkJSON
								.getString("url_title");
						newSearchLink.scanURLShort = newSearchLinkJSON
								.getString("short_host");
						searchLinks.add(newSearchLink);
					}

				} catch (Exception e) {
					Toast.makeText(getApplication(), "Unable to load search results", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// Runs on success and failure alike, so rows added before an error still appear.
				searchLinksListAdapter.notifyDataSetChanged();
			}
		}.execute();
		searchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent pinMarkletIntent = new Intent(getApplication(),
						PinMarkletActivity.class);
				pinMarkletIntent.setType("text/plain");
				pinMarkletIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						searchLinks.get(position).scanURL);
				startActivity(pinMarkletIntent);
			}
		});
		// ---------- SEARCH LINKS ADAPTER ------------
		searchLinksListAdapter = new SearchLinksListAdapter(this, searchLinks);
		searchListView.setAdapter(searchLinksListAdapter);
		searchLinksListAdapter.notifyDataSetChanged();
		GASessionManager.getInstance().trackPageView("ScanResultSearch");
	}

	@Override
	protected void onDestroy() {
		GASessionManager.decrementActivityCount();
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------
	public static JSONObject getJSONfromURL(String url) {
		// Returns null whenever the fetch, the read or the parse fails; each stage logs its own
		// error and the next stage still runs. If the connection fails, inStream stays null, the
		// read step throws, result stays empty, and parsing the empty string throws, so null comes
		// back.
		InputStream inStream = null;
		String result = "";
        JSONObject jsonObject = null;
		HttpClient httpclient = new DefaultHttpClient();

		// http get
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			inStream = entity.getContent();

		} catch (Exception e) {
			Log.e("ScanResultActivity", "Error in http connection " + e.toString());
		}
		// convert response to string
		try {
			// The JSON is decoded as UTF-8. Every line gets "\n" appended.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
			
			inStream.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("ScanResultActivity", "Error converting result " + e.toString());
		} finally {
			// Closes the connection even when the read above failed partway.
			httpclient.getConnectionManager().shutdown();
		}
		// try parse the string to a JSON object
		try {
			jsonObject = new JSONObject(result);
		} catch (Exception e) {
			Log.e("ScanResultActivity", "Error parsing data " + e.toString());
		}
		return jsonObject;
	}

	// =====================================================
	private class SearchLink {

        /**
         * Each field stays null until onPostExecute fills it from the matching JSON key: url,
         * snippet, url_title and short_host.
         */
        public String scanURL = null;
        public String scanDescription = null;
        public String scanTitle = null;
        public String scanURLShort = null;
	}

	// -----------------------------------------------------
	private class SearchLinksListAdapter extends ArrayAdapter<SearchLink> {

		public SearchLinksListAdapter(Activity activity,
				ArrayList<SearchLink> searchLinks) {
			// Resource id 0 is passed because getView inflates its own rows and never asks the
			// base class for a view.
			super(activity, 0, searchLinks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = (Activity) getContext();
			LayoutInflater inflater = activity.getLayoutInflater();
			View rowView = null;
			// A new row is inflated on every call, using the same device flag as the screen layout
			// chosen in onCreate.
			if (Utilities.getScalingOrSpecialDevice())
				rowView = inflater.inflate(R.layout.searchlistitem_k, null);
			else
				rowView = inflater.inflate(R.layout.searchlistitem_a, null);
			// Get the data item referencing to SearchLink class
			SearchLink currentSearchLink = getItem(position);
			TextView tvSearchURL = (TextView) rowView
					.findViewById(R.id.tvSearchURL);
			TextView tvSrchDescp = (TextView) rowView
					.findViewById(R.id.tvSearchDescription);
			TextView tvSrchTitle = (TextView) rowView
					.findViewById(R.id.tvSearchTitle);
			tvSearchURL.setText(currentSearchLink.scanURLShort);
			tvSrchDescp.setText(currentSearchLink.scanDescription);
			// Only the title goes through Html.fromHtml, so markup in it shows as styled text,
			// while the host and snippet are set as plain strings.
			tvSrchTitle.setText(Html.fromHtml(currentSearchLink.scanTitle));
			return rowView;
		}

	}

}
