package com.lanvino.common.controller.billing.google;

import android.content.Intent;

import com.lanvino.common.util.Log;

/**
 * Stand-in for the client of the store's first in-app billing service (version 2), whose
 * broadcasts (purchase state changed, response codes) the service forwards. That service is not
 * available here and no build type selects this client: its commands are logged and dropped, and
 * nothing is ever purchased through it.
 */
public class GoogleBillingImpl {

	private static final String TAG = GoogleBillingImpl.class.getSimpleName();

	public void handleBillingReceiverCommand(Intent intent, int startId) {
		Log.w(TAG, "Billing command " + intent.getAction() + " (" + startId + ") dropped: no billing service");
	}
}
