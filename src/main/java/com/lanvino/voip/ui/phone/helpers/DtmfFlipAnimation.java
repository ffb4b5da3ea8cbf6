package com.lanvino.voip.ui.phone.helpers;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the panel that holds the call controls and the DTMF keypad about its vertical axis: at
 * half way, edge on, the shown view is hidden and the other one shown. reverse() turns back from
 * the keypad to the controls.
 */
public class DtmfFlipAnimation extends Animation {

	private static final int DURATION = 300; // ms

	private View mFromView;
	private View mToView;
	private boolean mForward = true;
	private boolean mSwapped;
	private float mCenterX;
	private float mCenterY;
	private Camera mCamera;

	public DtmfFlipAnimation(View fromView, View toView) {
		mFromView = fromView;
		mToView = toView;
		setDuration(DURATION);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Flips from the second view back to the first.
	 */
	public void reverse() {
		mForward = false;
		View view = mToView;
		mToView = mFromView;
		mFromView = view;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCenterX = width / 2f;
		mCenterY = height / 2f;
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0..180 degrees; the second half is drawn mirrored back so the new view isn't reversed.
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			if (!mSwapped) {
				mSwapped = true;
				mFromView.setVisibility(View.GONE);
				mToView.setVisibility(View.VISIBLE);
			}
		}
		if (!mForward) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
