/*
 * Grows or shrinks a view's layout width and height from a start size to a target size. It runs
 * two decelerating int animators together, one per axis, each writing into the view's layout
 * params on every frame. A caller builds it with both sizes and a duration, calls start, and may
 * call stop to jump both axes to their targets.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class BoundsAnimation {

	private View mView;
	private Point mInitialSize;
	private Point mTargetSize;

	private ValueAnimator mWidthAnimator;
	private ValueAnimator mHeightAnimator;

	private final int mDuration;

	public BoundsAnimation(View view, Point initialSize, Point targetSize, int duration) {
		mView = view;
		mInitialSize = initialSize;
		mTargetSize = targetSize;
		mDuration = duration;
	}

	/**
	 * Both animators share the duration and interpolator and are started back to back, so width
	 * and height change in step.
	 */
	public void start() {
		mWidthAnimator = ValueAnimator.ofInt(mInitialSize.x, mTargetSize.x);
		mWidthAnimator.setInterpolator(new DecelerateInterpolator());
		mWidthAnimator.setDuration(mDuration);
		mWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Writing the value back through setLayoutParams is what requests a new layout.
				// Changing the params object alone would not resize the view.
				ViewGroup.LayoutParams params = mView.getLayoutParams();
				params.width = (int) animation.getAnimatedValue();
				mView.setLayoutParams(params);
				mView.postInvalidate();
			}
		});

		mHeightAnimator = ValueAnimator.ofInt(mInitialSize.y, mTargetSize.y);
		mHeightAnimator.setInterpolator(new DecelerateInterpolator());
		mHeightAnimator.setDuration(mDuration);
		mHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewGroup.LayoutParams params = mView.getLayoutParams();
				params.height = (int) animation.getAnimatedValue();
				mView.setLayoutParams(params);
				mView.postInvalidate();

			}
		});

		mWidthAnimator.start();
		mHeightAnimator.start();
	}

	/**
	 * end() jumps a running animator to its final value rather than freezing it, so after stop the
	 * view already has the target size. The null checks cover stop being called before start.
	 */
	public void stop() {
		if (mWidthAnimator != null && mWidthAnimator.isRunning()) {
			mWidthAnimator.end();
		}
		if (mHeightAnimator != null && mHeightAnimator.isRunning()) {
			mHeightAnimator.end();
		}
	}
}
