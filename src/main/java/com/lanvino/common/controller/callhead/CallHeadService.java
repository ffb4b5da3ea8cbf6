/*
 * Keeps the floating call-head views shown through the window manager and reconciles them with
 * each CallHeadsUpdateInfo. A static reference set in onCreate and cleared in onDestroy lets other
 * code reach the running instance through get(). update builds fresh CallHead views from the
 * added, deleted and same call data and reclassifies them against the shown set. It then removes
 * deleted heads, re-adds surviving ones with new image, visibility and opacity, and stacks new
 * heads down the screen. Window-manager calls go through helpers that log failures instead of
 * throwing, and update and onDestroy are synchronized on the instance.
 */
package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.lanvino.common.customelements.internal.views.CallHead;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class CallHeadService extends Service {

	private static final String TAG = CallHeadService.class.getSimpleName();
	
	private WindowManager mWindowManager;
	private Set<CallHead> mHeadImages;
	private static CallHeadService mThis;
	private ICallHeadCtrlActions mCallHeadC;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static CallHeadService get() {
		return mThis;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mHeadImages = new HashSet<CallHead>();
	}

	@Override
	public synchronized void onDestroy() {
		// The loop runs over a copy because removeViewWithoutCrashing removes from mHeadImages,
		// which would break iteration over the live set.
		for (CallHead head : new HashSet<CallHead>(mHeadImages)) {
			removeViewWithoutCrashing(mHeadImages, mWindowManager, head);
		}
		mHeadImages.clear();
		if (mThis == this) {
			mThis = null;
		}
		super.onDestroy();
	}
	
	/**
	 * A null input gives an empty set, and a head whose construction throws is logged and left
	 * out, so the result can be smaller than the input.
	 */
	private Set<CallHead> createCallHeadImageSetFromCallHeads(Set<CallHeadData> in) {
		Set<CallHead> out;
		if (in == null)
			out = new HashSet<CallHead>();
		else {
			out = new HashSet<CallHead>();
			for (CallHeadData h : in) {
				try {
					CallHead chih = new CallHead(this, h, mCallHeadC);
					out.add(chih);
				} catch (Exception e) {
					Log.w(TAG, "Error while creating a CallHead ", e);
				}
			}
		}
		return out;
	}

	public synchronized void update(ICallHeadCtrlActions controller, CallHeadsUpdateInfo wrapper) {
		Log.d(TAG, "update()");
		
		// Stored first so the views built below and the heads already shown all use the latest
		// controller.
		mCallHeadC = controller;
		
		String defaultPhoto;
		
		// Names the drawable resource used when a head has no image of its own.
		if (Utils.isTabletApp()){
			defaultPhoto = "contact_default_picture";
		} else {
			defaultPhoto = "default_avatar";
		}
	
		Set<CallHead> add = createCallHeadImageSetFromCallHeads(wrapper.added);
		Set<CallHead> delete = createCallHeadImageSetFromCallHeads(wrapper.deleted);
		Set<CallHead> sameSet = createCallHeadImageSetFromCallHeads(wrapper.same);
		boolean show = wrapper.showHeads;


		// After this step, add holds only heads not already shown, delete only heads that are
		// shown, and added heads already shown are moved to sameSet.
		removeMaliciousData(add, delete, sameSet);

		for (CallHead head : mHeadImages) {
			head.setController(mCallHeadC);
		}

		// delete unused
		for (CallHead headToDelete : delete) {
			CallHead headToFind = null;
			for (CallHead headImage : mHeadImages) {
				// Heads are matched by hashCode because the views in these sets are newly built
				// instances, not the ones held in mHeadImages. A head with no match is queued in
				// add instead.
				if (headToDelete.hashCode() == headImage.hashCode()) {
					headToFind = headImage;
					break;
				}
			}

			if (headToFind == null) {
				Log.e(TAG, "Did not find a head reference!");
				add.add(headToDelete);
				continue;
			}

			// Listeners and image are cleared and the view hidden before it is taken off the
			// window manager.
			headToFind.setOnTouchListener(null);
			headToFind.setOnClickListener(null);
			headToFind.setHeadImage(null);
			headToFind.setVisibility(View.GONE);

			removeViewWithoutCrashing(mHeadImages, mWindowManager, headToFind);
		}

		// update set state
		for (CallHead headToUpdate : sameSet) {
			CallHead headToFind = null;
			for (CallHead headImage : mHeadImages) {
				if (headToUpdate.hashCode() == headImage.hashCode()) {
					headToFind = headImage;
					break;
				}
			}

			if (headToFind == null) {
				Log.e(TAG, "Did not find a head reference!");
				add.add(headToUpdate);
				continue;
			}

			WindowManager.LayoutParams params = (WindowManager.LayoutParams) headToFind.getLayoutParams();

			// A head without layout params, or one positioned at (0,0), is skipped and left
			// unchanged.
			if (params == null || (params.x == 0 && params.y == 0)) {
				Log.e(TAG, "Something is wrong, params do not exist");
				continue;
			}
			

			if (headToFind.getHead().getImage() == null) {
				Bitmap bmp = Utils.getResourceBitmapDrawable(defaultPhoto).getBitmap();
				// The default bitmap is applied only when it has a positive width and height.
				if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
					headToFind.setHeadImage(bmp);
				}
			} else {
				headToFind.setHeadImage(headToFind.getHead().getImage());
			}

			headToFind.setVisibility(show ? View.VISIBLE : View.GONE);
			// A call held locally or remotely is drawn at 60% opacity, otherwise fully opaque.
			if (headToFind.getHead().getCallData().getOnHold() || headToFind.getHead().getCallData().getRemoteHold())
				params.alpha = 0.6f;
			else
				params.alpha = 1.0f;

			headToFind.setLayoutParams(params);
			headToFind.updateIcon();	

			// Removing and re-adding the view makes the window manager apply the changed params.
			removeViewWithoutCrashing(mHeadImages, mWindowManager, headToFind);
			addViewWithoutCrashing(mHeadImages, mWindowManager, headToFind, params);
		}

		// add new displays
		for (CallHead headToAdd : add) {
			Log.d(TAG, "Add head [" + headToAdd + "]");

			// Using the current count plus one places the new head one slot below the heads
			// already shown.
			WindowManager.LayoutParams params = getLayoutParamsForImageView(mHeadImages.size() + 1);
			Log.d(TAG, "Created head params [" + params.x + "," + params.y + "]. Size is " + params.width + "px");

			// The touch listener gets the same params object that the view is added with.
			headToAdd.setOnTouchListener(new CallHeadTouchListener(mWindowManager, params));

			if (headToAdd.getHead().getImage() == null) {
				headToAdd.setHeadImage(Utils.getResourceBitmapDrawable(defaultPhoto).getBitmap());
			} else {
				headToAdd.setHeadImage(headToAdd.getHead().getImage());
			}

			headToAdd.setVisibility(show ? View.VISIBLE : View.GONE);

			if (headToAdd.getHead().getCallData().getOnHold() || headToAdd.getHead().getCallData().getRemoteHold())
				params.alpha = 0.6f;
			else
				params.alpha = 1.0f;

			headToAdd.setLayoutParams(params);

			addViewWithoutCrashing(mHeadImages, mWindowManager, headToAdd, params);

		}
	}

	/**
	 * Returns true when the view was added; otherwise it tries removing the view and returns the
	 * outcome of that removal.
	 */
	private boolean addViewWithoutCrashing(Set<CallHead> headImages, WindowManager wm, CallHead view, LayoutParams params) {
		boolean result;
		try {
			wm.addView(view, params);
			mHeadImages.add(view);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot add view " + view + " to the window manager", e);
			result = removeViewWithoutCrashing(headImages, wm, view);
		}
		
		return result;
	}

	/**
	 * The view leaves mHeadImages only if the window manager accepted the removal; on failure it
	 * stays tracked.
	 */
	private boolean removeViewWithoutCrashing(Set<CallHead> headImages, WindowManager wm, CallHead view) {
		boolean result;
		try {
			wm.removeView(view);
			mHeadImages.remove(view);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot remove view " + view + " from the window manager", e);
			result = false;
		}
		
		return result;
	}

	/**
	 * Set membership here relies on contains, while update matches by hashCode; entries in remove
	 * are dropped from both add and delete.
	 */
	private void removeMaliciousData(Set<CallHead> add, Set<CallHead> delete, Set<CallHead> sameSet) {
		Set<CallHead> remove = new HashSet<CallHead>();

		for (CallHead elementOfAdd : add) {
			if (mHeadImages.contains(elementOfAdd)) {
				remove.add(elementOfAdd);
				sameSet.add(elementOfAdd);
			}
		}

		for (CallHead elementOfDelete : delete) {
			if (!mHeadImages.contains(elementOfDelete)) {
				remove.add(elementOfDelete);
			}
		}

		for (CallHead elementToRemove : remove) {
			add.remove(elementToRemove);
			delete.remove(elementToRemove);
		}
	}

	/**
	 * A size below 1 is treated as 1. Example with density 2: width and height are ceil(72 × 2) =
	 * 144, x is 24, and with two heads shown size is 3, so y is 24 + 144 × 3 = 456.
	 */
	private LayoutParams getLayoutParamsForImageView(int size) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		float scale = getResources().getDisplayMetrics().density;

		params.gravity = Gravity.START | Gravity.TOP;
		params.width = (int) Math.ceil(72 * scale);
		params.height = params.width;
		params.x = (int)(12 * scale);
		params.y = (int)(12 * scale + params.height * (size < 1 ? 1 : size));
		return params;
	}

	@SuppressLint("NewApi")
	public void killService() {
		Log.d(TAG, "Stopping the service..");
		boolean stopped = stopService(new Intent(this, getClass()));
		if (!stopped) {
			stopSelf();
		}

		Log.d(TAG, "Service is" + (stopped? " " : " not ") + "stopped.");
	}

}
