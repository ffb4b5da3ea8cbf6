package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * An app store's in-app billing, as the billing controller drives it. Results come back through
 * the listener given to create().
 */
public interface IBillingImpl {

	void create(Context serviceContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener);

	void destroy();

	void purchase(EBillingItem item, Context activityContext);

	/** @return true when the result answered a purchase request and has been handled */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
