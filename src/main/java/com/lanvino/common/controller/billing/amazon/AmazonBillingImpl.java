package com.lanvino.common.controller.billing.amazon;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Stand-in for the client of the second app store's purchasing service, which cannot be had here:
 * it reports billing unsupported, and nothing is ever purchased (every item stays unpaid).
 */
public class AmazonBillingImpl implements IBillingImpl {

	private static final String TAG = AmazonBillingImpl.class.getSimpleName();

	private IBillingImplListener mListener;

	@Override
	public void create(Context serviceContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		mListener = listener;
		mListener.onBillingSupportedResult(false);
	}

	@Override
	public void destroy() {
		mListener = null;
	}

	@Override
	public void purchase(EBillingItem item, Context activityContext) {
		Log.w(TAG, "purchase " + item + ": no purchasing service");
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The service would refresh the purchases here; with none, they stay unpaid. */
	public void onActivityResumed() {
		Log.d(TAG, "onActivityResumed: no purchasing service");
	}
}
