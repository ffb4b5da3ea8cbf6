/*
 * Turns a billing notification waiting in the billing controller into a dialog over the main
 * activity. onBillingNotificationPending pulls the notification through getPendingNotification,
 * picks one of two texts by its type, adds any detail message and shows the dialog through the
 * dialog UI controller. destroy dismisses a showing dialog and drops the activity, and every later
 * notification is then ignored.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Dialog;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.good.gd.R;

/**
 * Shows the billing notifications to the user over the main activity, as a dialog each.
 */
public class BillingUiNotificationObserver implements IBillingUiCtrlObserver {

	private IBillingUiCtrlActions mBillingUiCtrl;
	private MainActivity mActivity;
	/**
	 * The last dialog shown, kept so that destroy can dismiss it.
	 */
	private Dialog mDialog;

	public BillingUiNotificationObserver(IBillingUiCtrlActions billingUiCtrl, MainActivity activity) {
		mBillingUiCtrl = billingUiCtrl;
		mActivity = activity;
	}

	/**
	 * Shows the notification waiting in the billing controller, if any.
	 */
	public void showNotification() {
		// Null after destroy. The check comes before the notification is taken, so in that case it
		// stays with the controller.
		if (mActivity == null)
			return;
		BillingNotification notification = mBillingUiCtrl.getPendingNotification();
		if (notification == null)
			return;

		// Any type other than GoogleBillingNotSupported gets the could-not-restore text.
		String message = LocalString.getStr(notification.getType() == BillingNotification.EBillingNotificationType.GoogleBillingNotSupported
				? R.string.tBillingNotSupported : R.string.tBillingCouldNotRestore);
		if (!TextUtils.isEmpty(notification.getMessage()))
			message += "\n" + notification.getMessage();

		mDialog = mActivity.createNotificationDialog(LocalString.getStr(R.string.app_name), message);
		mActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
	}

	public void destroy() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = null;
		mActivity = null;
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
	}

	@Override
	public void onBillingNotificationPending() {
		showNotification();
	}
}
