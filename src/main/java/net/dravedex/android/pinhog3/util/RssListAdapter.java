package net.dravedex.android.pinhog3.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.dravedex.android.pinhog3.R;

public class RssListAdapter extends ArrayAdapter<Article> {
	
	Activity activity = null;
	private LruCache<Long, Bitmap> mMemoryCache; 

	public RssListAdapter(Activity context, ArrayList<Article> itemsList) {
		super(context, 0, itemsList);
		// RAM/cache size calculations
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Use an eighth of it, in bytes, for the cache.
		final int memClass = ((ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass();
		// A memory class of 64 MB gives 1024 * 1024 * 64 / 8 = 8388608 bytes, which is 8 MB, as
		// the cache limit.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<Long, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Long key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// loadBitmap and the worker task read this field, so at least one view must have been
			// inflated before either of them runs.
			activity = (Activity) getContext();
			LayoutInflater myLayout = activity.getLayoutInflater();
			//check scaling/device and use larger set of fonts resources to be used if needed
			if (Utilities.getScalingOrSpecialDevice()) {
				convertView = myLayout.inflate(R.layout.imagetextlayout_x,
						parent, false);
			} else {
				convertView = myLayout.inflate(R.layout.imagetextlayout_m,
						parent, false);
			}
		}

		Article currentNew;
		try {
		    // If the position is outside the list, the row is returned without binding anything.
		    currentNew = getItem(position);
		} catch (Exception e) {
		    e.printStackTrace();
            return convertView;
        }

		ImageView imgIsRead = (ImageView) convertView
				.findViewById(R.id.imgIsRead);
		ImageView imgIsLiked = (ImageView) convertView
				.findViewById(R.id.imgIsLiked);

		// set like and read status icons
		if (currentNew.getIsRead() != 0 && currentNew.getIsLiked() != 1) {
			imgIsRead.setVisibility(View.VISIBLE);
		} else {
			imgIsRead.setVisibility(View.GONE);
		}
		if (currentNew.getIsLiked() == 0) {
			imgIsLiked.setVisibility(View.GONE);
		} else {
			imgIsLiked.setVisibility(View.VISIBLE);
		}
		//Set view fields only if the view does not already show this article
		if ((int) currentNew.getArticleId() != convertView.getId()){
			TextView textFeedName = (TextView) convertView
					.findViewById(R.id.textFeedName);
			TextView textPubDate = (TextView) convertView
					.findViewById(R.id.textPubDate);
			TextView textHeadline = (TextView) convertView
					.findViewById(R.id.textHeadline);
			ImageView imgPostImage = (ImageView) convertView
					.findViewById(R.id.imgPostImage);
			
			// Set post image - initial
			if (currentNew.getHasImage() == 1) {
				imgPostImage.setVisibility(View.VISIBLE);
				// retrieve image for current position
				loadBitmap(currentNew.getArticleId(), imgPostImage);

			} else {
				imgPostImage.setVisibility(View.GONE);
			}
	
			textFeedName.setText(currentNew.getFeedName());
			textPubDate.setText(currentNew.getPubDate());
			
			Spanned textHeadlineSpan = Html.fromHtml(currentNew.getTitle());
			textHeadline.setText(textHeadlineSpan);
			// The id is set only after all fields are bound, so the check above never skips a row
			// that was half bound.
			convertView.setId((int) currentNew.getArticleId());
		}
		

		return convertView;
	}

	@SuppressLint("NewApi")
	/*
	 * retrieve image based on the position of the view in the article list
	 * using async-await method so asynchronious execute method modified if API newer than Honeycomb
	 */
	public void loadBitmap(long articleId, ImageView imgPostImage) {
		// This returns false when the same article is already loading into this view, so no second
		// task is started.
		if (cancelPotentialWork(articleId, imgPostImage)) {
			Bitmap cachedBitmap = getBitmapFromMemCache(articleId);
			if (cachedBitmap != null) {
				imgPostImage.setImageBitmap(cachedBitmap);
			} else {
				final BitmapWorkerTask task = new BitmapWorkerTask(articleId,
						imgPostImage);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						activity.getResources(), null, task);
				// The placeholder must be in place before the task starts, because onPostExecute
				// and cancelPotentialWork find the task through this drawable.
				imgPostImage.setImageDrawable(asyncDrawable);
				if (Utilities.isHoneyCombOrUp()) {
					try {
						// From Honeycomb on, plain execute() runs tasks one at a time; the thread
						// pool lets several rows decode at once.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						task.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		}
	}

	// determine if potential for image loading conflict. Cancel if so
	public static boolean cancelPotentialWork(long articleId,
			ImageView imageView) {
		// This is null when the view shows a real bitmap, has no placeholder, or the task has
		// already been collected.
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final long bitmapArticleId = bitmapWorkerTask.articleId;
			// If bitmapArticleId is not yet set or it differs from the new
			// data
			if (bitmapArticleId != articleId) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress...
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/*
	 * define the async process method
	 */
	class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * The task holds the view only weakly, so a pending decode does not keep the view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private long articleId = 0;

		public BitmapWorkerTask(Long articleIdNew, ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			articleId = articleIdNew;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Void... params) {
			File path = Utilities.getStorageDir(activity, false);
			// Images are read from external storage as "<articleId>.jpg".
			File imgFile = new File(path, Long.toString(articleId) + ".jpg");
		
			Bitmap bitmap = Utilities.decodeSampledBitmapFromFile(imgFile);
			// A decoded bitmap is cached even if the task was cancelled meanwhile, so a later
			// request can reuse it.
			addBitmapToMemoryCache(articleId, bitmap);
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is discarded; the view now belongs to another request.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

				// The bitmap is set only if the view still holds this task's placeholder. A
				// recycled view now loading another article is left alone.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		/*
		 * worker methods for bitmap cache and dechache
		 */
		public void addBitmapToMemoryCache(Long id, Bitmap bitmap) {
			if (bitmap != null) {
				// An existing entry is kept rather than replaced.
				if (getBitmapFromMemCache(id) == null) {
					mMemoryCache.put(id, bitmap);
				}
			}
		}
	}

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The placeholder holds its task only weakly; once the task is collected,
		 * getBitmapWorkerTask returns null.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/*
	 * worker methods for bitmap cache
	 */
	public Bitmap getBitmapFromMemCache(Long id) {
		return mMemoryCache.get(id);
	}
}
