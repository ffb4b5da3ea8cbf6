/*
 * Connects the billing controller to the UI. The main activity passes activity results here for
 * the store billing implementation, and screens read the pending notification. Purchase state
 * changes and pending-notification events from the billing controller are relayed, as the same
 * calls, to the UI observers. The constructor attaches the object as an observer and
 * onUiCtrlShutDown detaches it, so billing events reach the UI only between the two.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * Fronts the billing controller: purchase results coming back to the main activity go to the
 * store's billing, and purchase events reach the UI observers.
 */
public class BillingUiCtrl extends SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, IUIStateEnum>
						   implements IBillingCtrlObserver, IUIBaseType.Billing, IBillingUiCtrlActions {

	/**
	 * Kept so each call can look up the billing controller again, instead of holding it in a
	 * field.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	public BillingUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		mCtrl.getEvents().getBillingCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IBillingUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getBillingCtrl().getObservable().detachObserver(this);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Casts to the concrete BillingCtrl to reach its implementation, which may be null; it is
		// looked up on every call, not kept.
		IBillingImpl billingImpl = ((BillingCtrl) mCtrl.getEvents().getBillingCtrl()).getBillingImpl();
		// With no implementation this returns false, and the implementation's handleActivityResult
		// is not called, so the caller learns that the result was not consumed.
		return billingImpl != null && billingImpl.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public BillingNotification getPendingNotification() {
		// Also read through the concrete BillingCtrl on every call.
		return ((BillingCtrl) mCtrl.getEvents().getBillingCtrl()).getPendingNotification();
	}

	@Override
	public void onItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		// item and purchased are final so the anonymous action can capture them for each observer.
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			@Override
			public void execute(IBillingUiCtrlObserver observer) {
				observer.onItemPurchasedStateChange(item, purchased);
			}
		});
	}

	@Override
	public void onBillingNotificationPending() {
		// The event carries no data; an observer fetches the notification itself through
		// getPendingNotification.
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			@Override
			public void execute(IBillingUiCtrlObserver observer) {
				observer.onBillingNotificationPending();
			}
		});
	}
}
