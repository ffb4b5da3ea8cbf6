/*
 * Callbacks from BillingCtrl; the pending callback signals that getPendingNotification has a
 * notification waiting.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Purchase events of the billing controller.
 */
public interface IBillingCtrlObserver extends IRealCtrlObserver {

	void onItemPurchasedStateChange(EBillingItem aItem, boolean aIsPurchased);

	void onBillingNotificationPending();
}
