package com.lanvino.common.controller.billing.google3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;

/**
 * Stand-in for the client of the app store's in-app billing service (version 3). That service and
 * its client library cannot be had here: setup reports billing unavailable, the inventory owns
 * nothing and a purchase fails, so every item stays unpaid.
 */
public class GoogleBilling3Helper {

	private static final String TAG = GoogleBilling3Helper.class.getSimpleName();

	/** The service's response code for "billing unavailable". */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GoogleBilling3Result result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(GoogleBilling3Result result, GoogleBilling3Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GoogleBilling3Result result, GoogleBilling3Purchase purchase);
	}

	private boolean mDebugLog;

	public GoogleBilling3Helper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(unavailable());
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(unavailable(), new GoogleBilling3Inventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(unavailable(), null);
	}

	/** @return false: no purchase flow is ever running */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private GoogleBilling3Result unavailable() {
		if (mDebugLog)
			Log.d(TAG, "In-app billing service unavailable");
		return new GoogleBilling3Result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}
}
