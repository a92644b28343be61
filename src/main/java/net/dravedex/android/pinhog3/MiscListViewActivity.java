/*
 * Shows a grid of pins read from RSSReaderProvider, chosen by the intent's MISCLISTVIEWTYPE: saved
 * pins, liked pins, or a title search that runs only when the user submits text. onCreate picks
 * the layout, wires the views and registers ArticleResultReceiver, then starts the first load.
 * loadList hands a where clause and its arguments to a LoadListTask. The task's result replaces
 * the contents of the shared articles list on the main thread, and notifyListviewOfChange then
 * toggles the empty-list text and refreshes the RssListAdapter. onDestroy cancels any pending load
 * and unregisters the receiver.
 */
package net.dravedex.android.pinhog3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.util.Article;
import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.RssListAdapter;
import net.dravedex.android.pinhog3.util.Utilities;

/**
 * One grid for the saved pins (MISCLISTVIEWTYPE 0), the liked pins (1) or the pins whose title
 * holds the searched text (2), newest first. The viewer opened from here sends its changes back by
 * the ARTICLEVIEWRESULT broadcast.
 */
public class MiscListViewActivity extends Activity {

	/**
	 * Intent extra read in onCreate with a default of 0, so an intent without it opens the saved
	 * list.
	 */
	public static final String MISCLISTVIEWTYPE = "MISCLISTVIEWTYPE";
	/**
	 * Set to true on every intent that opens ArticleViewActivity from this grid.
	 */
	public static final String ISFROMMISCLISTVIEW = "ISFROMMISCLISTVIEW";

	/**
	 * Only 0 and 1 load rows in onCreate, and only exactly 2 shows the search controls. Any other
	 * value leaves an empty grid with no search field.
	 */
	private int miscListViewType = 0;
	/**
	 * The adapter wraps this one instance, so it is only cleared and refilled or pruned in place,
	 * never reassigned. Otherwise the grid would keep showing a stale list.
	 */
	private ArrayList<Article> articles = new ArrayList<Article>();
	private RssListAdapter rssAdapter;
	/**
	 * The most recently started load, or null before the first one; loadList and onDestroy cancel
	 * it.
	 */
	private LoadListTask loadListTask = null;
	private ArticleResultReceiver receiver;
	TextView tvEmptyListview;
	EditText etSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These checks run before any layout or column width is chosen, because the branches below
		// read getScalingOrSpecialDevice and getIsLargeScreen.
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.setSampleRateMultiplier(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		if(Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.misclistview_x);
		else
			setContentView(R.layout.misclistview_m);

		// Paired with decrementActivityCount in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());

		miscListViewType = getIntent().getIntExtra(MISCLISTVIEWTYPE, 0);
		tvEmptyListview = (TextView)findViewById(R.id.tvEmptyListview);

		// The app name and the logo go back to an existing RssActivity.
		OnClickListener backToMain = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP with SINGLE_TOP brings an existing RssActivity in the task to the
				// front and closes the activities above it, rather than stacking a new copy.
				finish();
				// The event label comes from the tapped view's id: ibLogo gives "Logo", and any
				// other view gives "AppName".
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", v.getId() == R.id.ibLogo ? "Logo" : "AppName", 1);
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		};
		TextView tvAppName = (TextView)findViewById(R.id.tvAppName);
		tvAppName.setOnClickListener(backToMain);
		if(Utilities.getIsLargeScreen())
			tvAppName.setVisibility(View.VISIBLE);
		else
			tvAppName.setVisibility(View.GONE);
		ImageButton ibLogo = (ImageButton)findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(backToMain);

		// Only the search list shows the search field and button.
		etSearch = (EditText)findViewById(R.id.etSearch);
		ImageButton ibSearch = (ImageButton)findViewById(R.id.ibSearch);
		if(miscListViewType == 2)
		{
			ibSearch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchArticles();
					GASessionManager.getInstance().trackEvent("MiscListView", "Button", "Search", 1);
				}
			});
			etSearch.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Every editor action runs the search, not only the search key. Returning true
					// consumes the action.
					searchArticles();
					return true;
				}
			});
			// Makes the soft keyboard show a search key for the listener above.
			etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		else
		{
			etSearch.setVisibility(View.GONE);
			ibSearch.setVisibility(View.GONE);
		}

		GridView articleListView = (GridView)findViewById(R.id.gridView1);
		// Converts the column width from density-independent units to pixels, multiplying before
		// dividing to keep integer precision. For example, a width of 200 at 240 dpi gives 200 *
		// 240 / 160 = 300 px.
		if(Utilities.getIsLargeScreen() && !Utilities.getScalingOrSpecialDevice())
			articleListView.setColumnWidth(RssActivity.GRID_COL_WIDTH_MS7INCH * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		articleListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The viewer pages through this list and broadcasts its changes back here.
				Intent webViewIntent = new Intent(getApplication(), ArticleViewActivity.class);
				// Ids are copied in list order, so the position passed as CURRENTARTICLE indexes
				// the same pin in this array.
				long[] articleIds = new long[articles.size()];
				for(int j = 0; j < articles.size(); ++j)
					articleIds[j] = articles.get(j).getArticleId();
				webViewIntent.putExtra(RssActivity.LOADEDARTICLES, articleIds);
				webViewIntent.putExtra(RssActivity.CURRENTARTICLE, position);
				// The liked and saved flags are those of the tapped pin only.
				webViewIntent.putExtra(RssActivity.ISARTICLELIKED, articles.get(position).getIsLiked());
				webViewIntent.putExtra(RssActivity.ISARTICLESAVED, articles.get(position).getIsSaved());
				webViewIntent.putExtra(ISFROMMISCLISTVIEW, true);
				startActivity(webViewIntent);
			}
		});
		rssAdapter = new RssListAdapter(this, articles);
		articleListView.setAdapter(rssAdapter);

		receiver = new ArticleResultReceiver();
		// The receiver stays registered until onDestroy, so it also gets the viewer's results
		// while this activity is paused behind it.
		registerReceiver(receiver, new IntentFilter(ArticleViewActivity.ARTICLEVIEWRESULT));

		// The search list starts empty: notifyListviewOfChange shows the empty text until a search
		// is submitted.
		if(miscListViewType == 0)
			loadList("isSaved = 1");
		else if(miscListViewType == 1)
			loadList("isLiked = 1");
		else
			notifyListviewOfChange();

		GASessionManager.getInstance().trackPageView("MiscListView");
	}

	@Override
	protected void onPause() {
		// Queued analytics are sent whenever the screen leaves the foreground.
		GASessionManager.getInstance().dispatch();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With cancel(false) the worker thread is not interrupted. The read loop stops at its next
		// isCancelled check, and AsyncTask skips onPostExecute for a cancelled task, so the list
		// is left alone.
		if(loadListTask != null)
			loadListTask.cancel(false);
		unregisterReceiver(receiver);
		// Balances the incrementActivityCount call in onCreate.
		GASessionManager.decrementActivityCount();
	}

	private void searchArticles()
	{
		// Text that is blank after trimming returns without hiding the keyboard or touching the
		// current list.
		String searchString = etSearch.getText().toString().trim();
		if(searchString.length() == 0)
			return;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		// The text goes in as a selection argument wrapped in percent signs, so "sea" matches any
		// title containing "sea" anywhere.
		loadList("title LIKE ?", "%" + searchString + "%");
	}

	@SuppressLint("NewApi")
	private void loadList(String... whereAndArgs)
	{
		// Cancelling the previous task means only the newest query's rows can reach articles. A
		// slower earlier search cannot overwrite a later one.
		if(loadListTask != null)
			loadListTask.cancel(false);
		loadListTask = new LoadListTask();
		// From Honeycomb on, the thread pool executor runs the task without queuing behind other
		// AsyncTasks on the default serial executor.
		if(Utilities.isHoneyCombOrUp())
			loadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, whereAndArgs);
		else
			loadListTask.execute(whereAndArgs);
	}

	/**
	 * Called after every change to articles, so the empty text and the grid always match the list.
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
	 * The first parameter is the where clause, and any further parameters are its selection
	 * arguments.
	 */
	private class LoadListTask extends AsyncTask<String, Void, ArrayList<Article>>
	{
		@Override
		protected ArrayList<Article> doInBackground(String... whereAndArgs) {
			// Rows are gathered into a new list off the main thread. articles itself is touched
			// only in onPostExecute on the main thread.
			ArrayList<Article> loaded = new ArrayList<Article>();
			Cursor cc = null;
			try
			{
				// The first string is the selection and the rest become its arguments. ("isSaved =
				// 1") gives an empty argument array, and ("title LIKE ?", "%sea%") gives
				// ["%sea%"].
				cc = getContentResolver().query(RSSReaderProvider.CONTENT_URI, null, whereAndArgs[0], Arrays.copyOfRange(whereAndArgs, 1, whereAndArgs.length), "pubTime DESC");
				// Columns are read by position, in the provider's column order.
				while(cc.moveToNext() && !isCancelled())
					loaded.add(new Article(cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN),
							cc.getString(RSSReaderProvider.FEEDNAME_COLUMN), cc.getString(RSSReaderProvider.TITLE_COLUMN),
							cc.getString(RSSReaderProvider.SUMMARY_COLUMN), null, cc.getString(RSSReaderProvider.PUBDATE_COLUMN),
							cc.getString(RSSReaderProvider.IMAGELINK_COLUMN), cc.getString(RSSReaderProvider.URL_COLUMN),
							cc.getInt(RSSReaderProvider.HASIMAGE_COLUMN), cc.getLong(RSSReaderProvider.PUBTIME_COLUMN),
							cc.getInt(RSSReaderProvider.ISREAD_COLUMN), cc.getInt(RSSReaderProvider.ISLIKED_COLUMN),
							cc.getInt(RSSReaderProvider.ISSAVED_COLUMN), cc.getLong(RSSReaderProvider.DNDTIME_COLUMN)));
			}
			catch(Exception e)
			{
				// A failed query or row read is logged, and the rows added before the failure are
				// still returned.
				Log.e("MiscListView Cursor Exception", e.toString());
				e.printStackTrace();
			}
			// Closing after the try and catch covers both the normal and the failed path.
			if(cc != null)
				cc.close();
			return loaded;
		}

		@Override
		protected void onPostExecute(ArrayList<Article> result) {
			// Clearing and refilling in place keeps the adapter bound to the same list.
			articles.clear();
			articles.addAll(result);
			notifyListviewOfChange();
		}
	}

	/**
	 * Applies the viewer's changes: read marks show, and a pin unsaved (unliked) leaves the saved
	 * (liked) list.
	 */
	public class ArticleResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the five arrays may be absent; contains treats a null array as empty.
			long[] readIds = intent.getLongArrayExtra(ArticleViewActivity.READARTICLES);
			long[] likedIds = intent.getLongArrayExtra(ArticleViewActivity.LIKEDARTICLES);
			long[] unLikedIds = intent.getLongArrayExtra(ArticleViewActivity.UNLIKEDARTICLES);
			long[] savedIds = intent.getLongArrayExtra(ArticleViewActivity.SAVEDARTICLES);
			long[] unSavedIds = intent.getLongArrayExtra(ArticleViewActivity.UNSAVEDARTICLES);
			// An explicit iterator is needed so that pins can be removed while the list is being
			// walked.
			Iterator<Article> articleListIter = articles.iterator();
			while(articleListIter.hasNext())
			{
				Article currArticle = articleListIter.next();
				long id = currArticle.getArticleId();
				if(contains(readIds, id))
					currArticle.setIsRead(1);
				if(contains(likedIds, id))
					currArticle.setIsLiked(1);
				if(contains(savedIds, id))
					currArticle.setIsSaved(1);
				// Unmark checks come after mark checks, so an id in both likedIds and unLikedIds
				// ends up unliked. The same holds for saved.
				if(contains(unLikedIds, id))
				{
					currArticle.setIsLiked(0);
					// Removal happens only in the list that matches the flag. In the search list,
					// pins stay and just show the new state.
					if(miscListViewType == 1)
						articleListIter.remove();
				}
				if(contains(unSavedIds, id))
				{
					currArticle.setIsSaved(0);
					if(miscListViewType == 0)
						articleListIter.remove();
				}
			}
			// Runs even when nothing matched, so the empty text reflects removals down to zero
			// pins.
			notifyListviewOfChange();
		}

		/**
		 * Linear scan of the viewer's id array; a null array gives false.
		 */
		private boolean contains(long[] ids, long id) {
			if(ids != null)
				for(int j = 0; j < ids.length; ++j)
					if(ids[j] == id)
						return true;
			return false;
		}
	}
}
