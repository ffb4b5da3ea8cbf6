package com.lanvino.common.customelements.internal.views.undo;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Offers the undo of one action at a time on an {@link UndoAction} bar. The bar hides itself after
 * its duration; the listener then learns that the action stays, unless the user pressed undo.
 */
public class UndoActionHandler {

	/** How long the bar stays for Toast.LENGTH_SHORT and Toast.LENGTH_LONG. */
	private static final long SHORT_MS = 2000;
	private static final long LONG_MS = 3500;

	private final UndoAction mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private UndoAction.UndoActionListener mListener;

	private final Runnable mAutoHide = new Runnable() {
		@Override
		public void run() {
			hide(true);
		}
	};

	public UndoActionHandler(UndoAction view) {
		mView = view;
		mView.mUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UndoAction.UndoActionListener listener = mListener;
				mListener = null;
				hide(false);
				if (listener != null) {
					listener.onUndoClicked();
				}
			}
		});
	}

	public UndoActionHandler setMessageText(int resId) {
		mView.mMessage.setText(resId);
		return this;
	}

	public UndoActionHandler setListener(UndoAction.UndoActionListener listener) {
		UndoAction.UndoActionListener previous = mListener;
		mListener = listener;
		if (previous != null && previous != listener) {
			previous.onUndoHidden();
		}
		return this;
	}

	/**
	 * Shows the bar.
	 *
	 * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public void show(int duration) {
		mHandler.removeCallbacks(mAutoHide);
		mView.animate().cancel();
		mView.setAlpha(1f);
		mView.setVisibility(View.VISIBLE);
		mView.bringToFront();
		mHandler.postDelayed(mAutoHide, duration == Toast.LENGTH_LONG ? LONG_MS : SHORT_MS);
	}

	public boolean isHidden() {
		return mView.getVisibility() != View.VISIBLE;
	}

	/**
	 * Hides the bar; the listener, if any, learns that the action stays.
	 *
	 * @param animated fade the bar out rather than remove it at once
	 */
	public void hide(boolean animated) {
		mHandler.removeCallbacks(mAutoHide);
		if (animated && !isHidden()) {
			mView.animate().alpha(0f).withEndAction(new Runnable() {
				@Override
				public void run() {
					mView.setVisibility(View.GONE);
				}
			});
		} else {
			mView.setVisibility(View.GONE);
		}
		UndoAction.UndoActionListener listener = mListener;
		mListener = null;
		if (listener != null) {
			listener.onUndoHidden();
		}
	}

	/**
	 * Paints the bar in the navigation bar color, its text in the contrast color and the undo
	 * button in the brand tint.
	 */
	public UndoActionHandler recolor() {
		Coloring coloring = Coloring.get();
		int background = coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
		mView.setBackgroundColor(background);
		mView.mMessage.setTextColor(coloring.getContrastColor(background));
		mView.mUndoButton.setTextColor(coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint)));
		return this;
	}

	/**
	 * Puts the bar above the other views of its parent.
	 */
	public UndoActionHandler bringToFront() {
		mView.bringToFront();
		return this;
	}

	/**
	 * Drops the pending hide and the listener; the bar's activity is going away.
	 */
	public void onDestroy() {
		mHandler.removeCallbacks(mAutoHide);
		mListener = null;
	}
}
