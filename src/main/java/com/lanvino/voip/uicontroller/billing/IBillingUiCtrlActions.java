package com.lanvino.voip.uicontroller.billing;

import android.content.Intent;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface IBillingUiCtrlActions extends IUICtrlEvents {

	/**
	 * @return true when the result was the answer to a purchase request and has been handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return the billing notification announced by onBillingNotificationPending, once; null when none waits
	 */
	public BillingNotification getPendingNotification();
}
