/*
 * Shows a portrait-only pager of eight help images read from the app's assets, with Back, Forward
 * and Done buttons kept in step with the visible page. Button clicks and page swipes both update
 * the shared currentPos field. The click handlers change currentPos before moving the pager.
 * PageListner compares the newly selected position with the old currentPos before overwriting it.
 * HelpViewPagerAdapter builds one ImageView per page on demand and records it in imageViewMap so
 * destroyItem can release its drawable and forget it. onCreate and onDestroy pair the
 * GASessionManager increment and decrement.
 */
package net.dravedex.android.pinhog3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

public class HelpViewActivity extends Activity {
	Context context;
	private ViewPager helpViewPager;
	private HelpViewPagerAdapter helpViewPagerAdapter;
	private PageListner helpPageListner;

	/**
	 * Sets the pager's page count and the last-page checks (index numHelpViews - 1);
	 * instantiateItem only loads images for positions 0 to 7.
	 */
	private int numHelpViews = 8;
	/**
	 * Index of the page the buttons assume is shown; it starts at 0, matching the hidden Back
	 * button.
	 */
	private int currentPos = 0;
	/**
	 * Holds only the views the adapter currently has instantiated, keyed by page position.
	 */
	private Map<Integer, ImageView> imageViewMap = new HashMap<Integer, ImageView>();

	SharedPreferences sharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the device scaling flag
		// must run before setContentView
		Utilities.checkScalingOrSpecialDevice(getApplication());
		// load views based on kindle device or android device
		if (Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.helpview_k);
		else
			setContentView(R.layout.helpview_a);

		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplication());

		// check for screen lock
		if (!Utilities.getIsSpecialDevice()) {
			// The window is shown over the lock screen only on non-special devices and only when
			// the bypass preference is true; otherwise no flag is added.
			if (sharedPrefs.getBoolean(
					getResources().getString(
							R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)) {
				getWindow()
						.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}
		GASessionManager.incrementActivityCount(getApplication());
		// only portrait orientation allowed
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		context = this;
		helpViewPagerAdapter = new HelpViewPagerAdapter();
		helpViewPager = (ViewPager) findViewById(R.id.helpViewPager);
		helpViewPager.setAdapter(helpViewPagerAdapter);

		helpPageListner = new PageListner();
		helpViewPager.setOnPageChangeListener(helpPageListner);

		final ImageButton ibForward = (ImageButton) findViewById(R.id.ibForward);
		final ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		// The pager opens on page 0, so there is nothing to go back to yet.
		ibBack.setVisibility(View.INVISIBLE);

		final ImageButton ibDone = (ImageButton) findViewById(R.id.ibDone);
		// GONE rather than INVISIBLE, so Done takes no layout space until the last page.
		ibDone.setVisibility(View.GONE);
		ibDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// currentPos is decremented before setCurrentItem, so onPageSelected for this move
				// sees position equal to currentPos and takes its else branch, which sets the same
				// Back, Forward and Done states as this handler.
				if (currentPos != 0)
					helpViewPager.setCurrentItem(--currentPos);
				if (currentPos == 0)
					ibBack.setVisibility(View.INVISIBLE);

				ibForward.setVisibility(View.VISIBLE);
				ibDone.setVisibility(View.GONE);
			}
		});

		ibForward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: on page 6, Forward moves to 7 and the check below then hides Forward
				// and shows Done; on page 7 the guard stops currentPos from passing the last
				// index.
				if (currentPos != numHelpViews - 1)
					helpViewPager.setCurrentItem(++currentPos);
				if (currentPos == numHelpViews - 1) {
					ibForward.setVisibility(View.INVISIBLE);
					ibDone.setVisibility(View.VISIBLE);
				}

				ibBack.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	protected void onDestroy() {
		GASessionManager.decrementActivityCount();
		super.onDestroy();
	}

	/**
	 * Handles swipes as well as button-driven moves, choosing the direction by comparing the new
	 * position with the not-yet-updated currentPos.
	 */
	private class PageListner extends SimpleOnPageChangeListener {
		/**
		 * These lookups run when the listener is constructed in onCreate, after setContentView, so
		 * the buttons already exist.
		 */
		final ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		final ImageButton ibForward = (ImageButton) findViewById(R.id.ibForward);
		final ImageButton ibDone = (ImageButton) findViewById(R.id.ibDone);

		@Override
		public void onPageSelected(int position) {
			// Example: a swipe from 3 to 4 takes this branch and shows Back; reaching 7 also swaps
			// Forward for Done. A swipe from 4 to 3 takes the else branch.
			if (position > currentPos) {
				if (position == numHelpViews - 1) {
					ibForward.setVisibility(View.INVISIBLE);
					ibDone.setVisibility(View.VISIBLE);
				}
				ibBack.setVisibility(View.VISIBLE);
			} else {
				if (position == 0)
					ibBack.setVisibility(View.INVISIBLE);

				ibForward.setVisibility(View.VISIBLE);
				ibDone.setVisibility(View.GONE);
			}

			// Must come last, because the branch choice above reads the previous value.
			currentPos = position;
		}
	}

	private class HelpViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Clearing the background drops the view's reference to the decoded bitmap before the
			// view leaves the pager and the map.
			imageViewMap.get(position).setBackgroundDrawable(null);
			imageViewMap.remove(position);
			((ViewPager) container).removeView((ImageView) object);

		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return numHelpViews;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Position picks the asset help/helpN.jpg with N = position + 1, for example position
			// 3 gives help4.jpg.
			ImageView helpView = new ImageView(context);
			InputStream helpStream = null;

			try {
				if (position == 0)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help1.jpg")));

				else if (position == 1)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help2.jpg")));

				else if (position == 2)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help3.jpg")));

				else if (position == 3)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help4.jpg")));

				else if (position == 4)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help5.jpg")));

				else if (position == 5)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help6.jpg")));

				else if (position == 6)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help7.jpg")));

				else if (position == 7)
					helpView.setBackgroundDrawable(new BitmapDrawable(
							helpStream = getResources().getAssets()
									.open("help/help8.jpg")));

				// The drawable has decoded the whole image, so its asset stream can be closed.
				if (helpStream != null)
					helpStream.close();
			} catch (IOException e) {
				// If the asset cannot be opened, the page is still added, just with no background.
				helpView.setBackgroundDrawable(null);
				e.printStackTrace();
			}

			((ViewPager) container).addView(helpView);

			// Recorded so destroyItem can find this view by position later.
			imageViewMap.put(position, helpView);
			return helpView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
