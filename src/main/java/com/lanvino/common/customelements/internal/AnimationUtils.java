/*
 * Runs 200 ms slide or circular-reveal animations that show and hide views, setting visibility,
 * focusability and clickability when each starts and ends. The two reveal methods share static
 * state: the last in and out animators plus a flag set while each one runs. A hide cancels a
 * stored reveal before starting, and each reveal method declines to start when its flag check
 * finds one in motion; clear resets that state. The slide methods instead check the view's legacy
 * View animation and return their animator, started or not. animateViewDown and animateViewUp
 * start without any check.
 */
package com.lanvino.common.customelements.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;

import com.lanvino.common.util.Log;

public class AnimationUtils{
	
	private static final String TAG = AnimationUtils.class.getSimpleName();
	
	/**
	 * Last reveal-in and reveal-out animators; they are static, so calls for different views
	 * overwrite and cancel each other.
	 */
	private static Animator mAnimIn;
	private static Animator mAnimOut;
	
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd of the matching reveal animator; a
	 * cancel also runs onAnimationEnd, so cancelled reveals clear their flag too.
	 */
	private static boolean mAnimatingIn = false;
	private static boolean mAnimatingOut = false;

	/**
	 * Bundle key that animateViewUp reads; when it is true the view is made invisible once the
	 * slide ends.
	 */
	public static String FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "invisible";
	
	
	/**
	 * Drops the references without cancelling, so a running reveal still runs its listeners and
	 * clears its own flag when it ends.
	 */
	public static void clear(){
		mAnimatingIn = mAnimatingOut = false;
		mAnimIn = mAnimOut = null;
	}
	
	public static void revealShowView(final View view, final Point coordinates){
		
		// Kept so the stored in-animator can be put back if this call declines to start.
		Animator previous = mAnimIn;
		mAnimIn = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			
			// The circle grows to the larger side: for a 300 by 500 view it grows from radius 0 to
			// 500 around the given point.
			int finalRadius = Math.max(view.getWidth(), view.getHeight());
	    	try {
	    		mAnimIn = ViewAnimationUtils.createCircularReveal(view, coordinates.x, coordinates.y, 0, finalRadius);
			} catch (Exception e) {
				mAnimIn = null;
			}
		}
		
		// Below Lollipop, or when creating the reveal threw, this falls back to sliding down from
		// one view height above.
		if(mAnimIn == null) {
			mAnimIn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -view.getHeight(), 0);
		}
		
		mAnimIn.setDuration(200);
		mAnimIn.setInterpolator(new AccelerateDecelerateInterpolator());
    	mAnimIn.addListener(new AnimatorListenerAdapter() {
    		
    		@Override
    		public void onAnimationStart(Animator animation) {
    			super.onAnimationStart(animation);
    			mAnimatingIn = true;
    			view.setVisibility(View.VISIBLE);
    		}
    		@Override
    		public void onAnimationEnd(Animator animation) {
    			super.onAnimationEnd(animation);
    			mAnimatingIn = false;
        		view.setFocusable(true);
        		view.setClickable(true);
    		}
		});
    	
    	// Starts only when neither reveal flag is set. Otherwise the new animator is discarded and
    	// the previous mAnimIn is restored.
    	if((!mAnimatingOut) && (!mAnimatingIn)){
			if(mAnimOut != null)
				mAnimOut.cancel();
    		mAnimIn.start();
    	}else{
    		Log.d(TAG, "Cannot reveal view, already in motion!");
    		mAnimIn = previous;
    	}
	}

	public static void revealHideView(final View view, final Point coordinates){
		
		mAnimOut = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// The end radius here is the width alone, not the larger side used when revealing.
			int finalRadius = view.getWidth();
	    	try {
				mAnimOut = ViewAnimationUtils.createCircularReveal(view, coordinates.x, coordinates.y, finalRadius, 0);
			} catch (Exception e) {
				mAnimOut = null;
			}
		}
		
		if(mAnimOut == null) {
			mAnimOut = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -view.getHeight());
		}
		
		mAnimOut.setDuration(200);
		mAnimOut.setInterpolator(new AccelerateDecelerateInterpolator());
    	mAnimOut.addListener(new AnimatorListenerAdapter() {
    		
    		@Override
    		public void onAnimationStart(Animator animation) {
    			super.onAnimationStart(animation);
    			mAnimatingOut = true;
    			view.setFocusable(false);
    			view.setClickable(false);
    			view.setVisibility(View.VISIBLE);
    		}
    		@Override
    		public void onAnimationEnd(Animator animation) {
    			super.onAnimationEnd(animation);
    			mAnimatingOut = false;
        		view.setVisibility(View.INVISIBLE);
    		}
		});
    	// Only a running hide blocks this, and a stored reveal is cancelled first. Its
    	// onAnimationEnd runs and clears mAnimatingIn before the hide's start listener makes the
    	// view unfocusable. The new animator stays in mAnimOut even when it is not started.
    	if(!mAnimatingOut){
    		if(mAnimIn != null)
    			mAnimIn.cancel();
    		mAnimOut.start();
    	}else{
    		Log.d(TAG, "Cannot hide view, already in motion!");
    	}
	}
	
	public static Animator showSlideDown(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator) {
		return showSlideDown(view, listener, interpolator, 0.f);
	}

	/**
	 * Slides from the view's current translation to endTranslationY, so it continues from wherever
	 * the view is: a view left at -120 by hideSlideUp slides from -120 to 0.
	 */
	public static Animator showSlideDown(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator,
										  float endTranslationY) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), endTranslationY);

		animator.setDuration(200);
		animator.setInterpolator(interpolator);
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				view.setVisibility(View.VISIBLE);
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setFocusable(true);
				view.setClickable(true);
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		});

		// getAnimation only reports a legacy View Animation, not an ObjectAnimator, so a slide
		// still running from this class does not block a new one. An ended Animation is cancelled
		// before starting.
		if(view.getAnimation() == null || view.getAnimation().hasEnded()){
			if(view.getAnimation() != null){
				view.getAnimation().cancel();
			}
			animator.start();
		}else{
			Log.d(TAG, "Cannot show view, already in motion!");
		}

		// Returned whether or not it was started, so the caller can cancel it or add listeners.
		return animator;
	}

	public static Animator hideSlideUp(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator) {
		// By default it slides up by the full view height and makes the view invisible at the end.
		return hideSlideUp(view, listener, interpolator, -view.getHeight(), true);
	}

	public static Animator hideSlideUp(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator,
									   float endTranslationY, final boolean setInvisible) {
    	ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), endTranslationY);
    	animator.setDuration(200);
		animator.setInterpolator(interpolator);
    	animator.addListener(new AnimatorListenerAdapter() {
    		
    		@Override
    		public void onAnimationStart(Animator animation) {
    			view.setFocusable(false);
        		view.setClickable(false);
        		view.setVisibility(View.VISIBLE);
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
    		}
    		@Override
    		public void onAnimationEnd(Animator animation) {
				// When setInvisible is false the view stays VISIBLE at endTranslationY.
				if (setInvisible) {
					view.setVisibility(View.INVISIBLE);
				}
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
    		}
		});

    	if(view.getAnimation() == null || view.getAnimation().hasEnded()){
    		if(view.getAnimation() != null){
    			view.getAnimation().cancel();
    		}
    		animator.start();
    	}else{
    		Log.d(TAG, "Cannot hide view, already in motion!");
    	}

		return animator;
	}

	/**
	 * Slides from a fixed offset to 0 with no in-motion check; from = -200 brings the view in from
	 * 200 pixels above its resting place.
	 */
	public static void animateViewDown(final View view, int from) {
		animateViewDown(view, from, null);
	}
	
	public static void animateViewDown(final View view, int from, final Bundle flags) {
		Animator mSlideDown = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, 0);
		
		mSlideDown.setDuration(200);
		mSlideDown.setInterpolator(new AccelerateDecelerateInterpolator());
		mSlideDown.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);				
				view.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setFocusable(true);
				view.setClickable(true);
			}
		});
		mSlideDown.start();
	}

	public static void animateViewUp(final View view, int to) {
		animateViewUp(view, to, null);
	}
	
	public static void animateViewUp(final View view, int to, final Bundle flags) {
		
		// Starts at 0 whatever the current translation is, so a view already offset snaps back to
		// 0 before sliding to the target.
		Animator mSlideUp = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, to);

		mSlideUp.setDuration(200);
		mSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
		mSlideUp.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				view.setFocusable(false);
				view.setClickable(false);
				view.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// A null Bundle, or one without the flag set to true, leaves the view VISIBLE at
				// its final offset.
				if(flags != null && flags.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false)){
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		mSlideUp.start();
	}
}
