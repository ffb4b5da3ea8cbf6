/*
 * Shows dialogs by posting to a handler on the main looper, so show may be called from any thread.
 * That handler is created in onStartCtrl, and destroying the controller drops any dialogs not yet
 * shown. mLastDialog is touched only inside the posted runnables, so only the main thread uses it.
 * mEulaShowing is volatile because callers on any thread set and read it.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * Shows dialogs for the controllers and screens, on the main thread, and remembers whether the
 * EULA dialog is up.
 */
public class DialogCtrl extends RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> implements IDialogCtrlActions {

	private Handler mHandler;
	private Dialog mLastDialog;
	private volatile boolean mEulaShowing;

	@Override
	public IDialogCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void show(Dialog aDialog) {
		show(aDialog, false);
	}

	@Override
	public void show(final Dialog aDialog, final boolean aDismissPrevious) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The previous dialog is dismissed only when asked, when it is still showing, and
				// when it is not the dialog being shown, so showing the same dialog again never
				// closes it.
				if (aDismissPrevious && mLastDialog != null && mLastDialog != aDialog && mLastDialog.isShowing())
					mLastDialog.dismiss();
				mLastDialog = aDialog;
				aDialog.show();
			}
		});
	}

	@Override
	public boolean isEulaShowing() {
		return mEulaShowing;
	}

	@Override
	public void setIsEulaShowing(boolean aShowing) {
		mEulaShowing = aShowing;
	}
}
