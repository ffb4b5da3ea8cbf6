package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads list images off the main thread. A subclass turns a data object (such as a photo URI)
 * into a bitmap in {@link #processBitmap(Object)}; the loader shows the loading image meanwhile,
 * keeps recent bitmaps in memory and sets a bitmap only on the view that still asks for its data,
 * so a recycled row never shows another row's picture.
 */
public abstract class ImageLoader {

	private static final int FADE_IN_TIME = 200;
	/** Bitmaps kept in memory, in kilobytes. */
	private static final int CACHE_SIZE_KB = 4 * 1024;

	private final Resources mResources;
	private final int mImageSize;
	private Bitmap mLoadingBitmap;
	private boolean mImageFadeIn = true;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_SIZE_KB) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return Math.max(1, bitmap.getByteCount() / 1024);
		}
	};

	/**
	 * @param imageSize the width and height the images are decoded for, in pixels
	 */
	public ImageLoader(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	/**
	 * Builds the bitmap of the data; runs on a worker thread.
	 *
	 * @return the bitmap, or null when there is none
	 */
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mImageFadeIn = fadeIn;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * Shows the bitmap of the data in the view: at once when it is in memory, else after it loads.
	 * A null bitmap leaves the loading image.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		if (data == null) {
			imageView.setTag(null);
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		final String key = String.valueOf(data);
		imageView.setTag(key);
		Bitmap cached = mCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(mLoadingBitmap);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return key.equals(imageView.getTag()) ? processBitmap(data) : null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				mCache.put(key, bitmap);
				if (key.equals(imageView.getTag())) {
					setImageBitmap(imageView, bitmap);
				}
			}
		}.execute();
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		Drawable loaded = new BitmapDrawable(mResources, bitmap);
		if (mImageFadeIn) {
			TransitionDrawable fade = new TransitionDrawable(new Drawable[] { new ColorDrawable(0), loaded });
			imageView.setImageDrawable(fade);
			fade.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(loaded);
		}
	}

	/**
	 * Decodes an image no smaller than the requested size, skipping pixels by a power of two.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}
}
