package com.lanvino.common.controller.callhead;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.lanvino.common.util.Log;

/**
 * Lets the user drag a call head across the screen; a touch that does not move past the touch
 * slop is a tap and goes to the head's click listener.
 */
public class CallHeadTouchListener implements View.OnTouchListener {

	private static final String TAG = CallHeadTouchListener.class.getSimpleName();

	private final WindowManager mWindowManager;
	private final WindowManager.LayoutParams mParams;
	private int mStartX;
	private int mStartY;
	private float mTouchStartX;
	private float mTouchStartY;
	private boolean mDragging;

	public CallHeadTouchListener(WindowManager windowManager, WindowManager.LayoutParams params) {
		mWindowManager = windowManager;
		mParams = params;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = mParams.x;
			mStartY = mParams.y;
			mTouchStartX = event.getRawX();
			mTouchStartY = event.getRawY();
			mDragging = false;
			return true;

		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mTouchStartX;
			float dy = event.getRawY() - mTouchStartY;
			if (!mDragging) {
				int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
				mDragging = dx * dx + dy * dy > slop * slop;
			}
			if (mDragging) {
				mParams.x = mStartX + (int) dx;
				mParams.y = mStartY + (int) dy;
				try {
					mWindowManager.updateViewLayout(v, mParams);
				} catch (Exception e) {
					// the head was removed while being dragged
					Log.w(TAG, "Cannot move call head: " + e.getMessage());
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				v.performClick();
			}
			mDragging = false;
			return true;

		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;

		default:
			return false;
		}
	}
}
