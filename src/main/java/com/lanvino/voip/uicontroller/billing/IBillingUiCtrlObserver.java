/*
 * Billing UI callbacks: an item's purchase state changed, or a notification waits to be fetched.
 */
package com.lanvino.voip.uicontroller.billing;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBillingUiCtrlObserver extends IUICtrlObserver {

	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	public void onBillingNotificationPending();
}
