/*
 * Results a store implementation reports; BillingCtrl implements this and passes itself to create.
 */
package com.lanvino.common.controller.billing;

/**
 * Results of an in-app billing implementation.
 */
public interface IBillingImplListener {

	void onBillingSupportedResult(boolean supported);

	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	void onBillingNotification(BillingNotification notification);
}
