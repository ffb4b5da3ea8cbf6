package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

public class PresenceLoader {

	private final static String TAG = PresenceLoader.class.getSimpleName();

	private final static int FADE_IN_TIME = 200;

	private Resources mResources;

	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork = false;
	private boolean mImageFadeIn = true;

	private Bitmap mDummyBitmap;

	/**
	 * Inits presence loader.
	 * 
	 * @param ctx context
	 */
	public PresenceLoader(Context ctx) {
		mResources = ctx.getResources();
		mDummyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	}

	/**
	 * Starts loading the data.
	 * 
	 * @param contactId contact id
	 * @param aLL contact details
	 */
	public void loadData(int contactId, PresenceLoaderLayoutBundle aLL) {
		// -1 means no contact. Any earlier task on the view is cancelled and the method returns.
		if (contactId == -1) {
			cancelWork(aLL.presenceIcon);
			return;
		}
		// If we were already downloading data for some other object in this layout, then cancel it
		// and download for the new one.
		if (cancelPotentialWork(contactId, aLL.presenceIcon)) {
			final PresenceWorkerTask task = new PresenceWorkerTask(aLL);
			// The 1x1 placeholder carries a weak reference to the task, so the view's current
			// drawable tells which task owns it.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mDummyBitmap, task);
			aLL.presenceIcon.setImageDrawable(asyncDrawable);
			task.execute(contactId);
		}
	}

	/**
	 * Pauses or resumes the background work.
	 * 
	 * @param paused paused working
	 */
	public void setPauseWork(boolean paused) {
		synchronized (mPauseWorkLock) {
			mPauseWork = paused;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Determines image fade in.
	 * 
	 * @param fadeIn fade in image
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mImageFadeIn = fadeIn;
	}

	public static void cancelWork(ImageView imageView) {
		final PresenceWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
			if (ClientConfig.get().isDebugMode()) {
				final Object bitmapData = bitmapWorkerTask.data;
				Log.d(TAG, "cancelWork - cancelled work for " + bitmapData);
			}
		}
	}

	/**
	 * Returns true if the current work has been canceled or if there was no work in
	 * progress on this image view.
	 * Returns false if the work in progress deals with the same data. The work is not
	 * stopped in that case.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final PresenceWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
				if (ClientConfig.get().isDebugMode()) {
					Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
				}
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// canceled.
		return true;
	}

	/**
	 * Retrieves the {@link PresenceWorkerTask} from the {@link ImageView} that is being
	 * processed.
	 */
	private static PresenceWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Sets the image drawable.
	 */
	@SuppressWarnings("deprecation")
	private void setImageDrawable(ImageView imageView, Drawable currentDrawable) {
		if (mImageFadeIn) {
			// Create a transition drawable with the the original drawable
			// onto the "presence" drawable.
			Drawable[] drawables = { new ColorDrawable(mResources.getColor(android.R.color.transparent)),
					currentDrawable };
			TransitionDrawable crossfader = new TransitionDrawable(drawables);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// The old drawable becomes the background, so the fade from transparent to the
				// icon over 200 ms shows it underneath.
				imageView.setBackground(imageView.getDrawable());
			} else {
				imageView.setBackgroundDrawable(imageView.getDrawable());
			}
			imageView.setImageDrawable(crossfader);
			crossfader.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(currentDrawable);
		}
	}

	private void setupLayout(PresenceLoaderLayoutBundle ll, Presence presence) {
		if (ll != null) {
			ll.firstName.setGravity(Gravity.BOTTOM);
			ll.lastName.setGravity(Gravity.BOTTOM);
			ll.presenceNote.setText(presence.getPresenceNote());
			ll.presenceNote.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The actual AsyncTask that will asynchronously load the data.
	 */
	public class PresenceWorkerTask extends AsyncTask<Object, Void, Presence> {
		public Object data;
		/**
		 * Weak, so a pending task does not keep the row's views alive.
		 */
		private final WeakReference<PresenceLoaderLayoutBundle> mPresenceLoaderLayoutBundle;

		public PresenceWorkerTask(PresenceLoaderLayoutBundle pll) {
			mPresenceLoaderLayoutBundle = new WeakReference<PresenceLoaderLayoutBundle>(pll);
		}

		/**
		 * Loads the presence for the given contact id.
		 */
		@Override
		protected Presence doInBackground(Object... params) {
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "doInBackground - starting work");
			}

			data = params[0];
			// params[0] must be an Integer; loadData passes the autoboxed contact id.
			final int contactId = (Integer) data;

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// Loop, not a single wait: wakeups come from setPauseWork(false), from
				// onCancelled, and from the interrupt that cancel(true) sends. Each one rechecks
				// both the pause flag and this task's cancelled state. An InterruptedException is
				// swallowed so the loop can see isCancelled() and exit.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						// continue
					}
				}
			}

			Presence presence = null;
			// Skips the contact and buddy lookup when the task was cancelled or the view was
			// rebound while paused.
			if (!isCancelled() && getAttachedImageView() != null) {
				// Pull the data and load SipBuddy and presence
				final String uri = Controllers.get().contacts.getExtensionAndDomainForUser(contactId);
				if (uri != null) {
					final Buddy buddy = Controllers.get().buddy.getBuddy(uri, null);
					// Only SIP buddies give a presence. Anything else leaves presence null and the
					// view unchanged.
					if (buddy instanceof SipBuddy) presence = ((SipBuddy) buddy).getPresence();
				}
			}
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "doInBackground - finished work");
			}
			return presence;
		}

		/**
		 * Once the presence is loaded, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Presence presence) {
			// A result that arrives after cancellation is dropped.
			if (isCancelled()) {
				presence = null;
			}

			final ImageView attachedImageView = getAttachedImageView();

			if (presence != null && attachedImageView != null) {
				if (ClientConfig.get().isDebugMode()) {
					Log.d(TAG, "onPostExecute - setting presence details");
				}
				// Change background, restore gravity and visibility of fields
				setImageDrawable(attachedImageView, presence.getStatus().getIcon());
				// The bundle may already be collected, in which case setupLayout does nothing.
				// When it runs, presence is non-null.
				setupLayout(mPresenceLoaderLayoutBundle.get(), presence);

			}
		}

		@Override
		protected void onCancelled(Presence presence) {
			super.onCancelled(presence);
			// Wakes any task still waiting on the pause lock so it rechecks its own state instead
			// of sleeping until work resumes.
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the ImageView's task still
		 * points to this task as well.
		 */
		private ImageView getAttachedImageView() {
			final PresenceLoaderLayoutBundle ll = mPresenceLoaderLayoutBundle.get();
			final ImageView imageView = ll != null ? ll.presenceIcon : null;

			// Identity check: a recycled view now showing another task's AsyncDrawable returns
			// null, so only the last started task can write to the view.
			if (this == getBitmapWorkerTask(imageView)) {
				return imageView;
			}

			return null;
		}

	}

	/**
	 * A custom Drawable that will be attached to the imageView while the work is in progress.
	 * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
	 * required, and makes sure that only the last started worker task can bind its result.
	 */
	class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<PresenceWorkerTask> mWorkerReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, PresenceWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			mWorkerReference = new WeakReference<PresenceWorkerTask>(bitmapWorkerTask);
		}

		public PresenceWorkerTask getBitmapWorkerTask() {
			return mWorkerReference.get();
		}
	}

	/**
	 * Views of one row. presenceIcon is the view that tasks bind to and cancel on.
	 */
	public static class PresenceLoaderLayoutBundle {
		TextView firstName;
		TextView lastName;
		TextView presenceNote;
		ImageView presenceIcon;

		public PresenceLoaderLayoutBundle(TextView firstName, TextView lastName,
				ImageView presenceIcon, TextView presenceNote) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.presenceIcon = presenceIcon;
			this.presenceNote = presenceNote;
		}
	}

}
