/*
 * Picks a store billing implementation at start, registers itself as its listener and keeps the
 * set of items the store reports as purchased. Callbacks update that set, or a one-slot pending
 * notification, under the controller's lock and then notify observers. Observers read state
 * through isPurchased and take a notification with getPendingNotification.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.billing.google3.GoogleBilling3Impl;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.EnumSet;
import java.util.Set;

/**
 * In-app purchases. The store of the build (resource app_billing_type) gives the billing
 * implementation: google, amazon, or none for builds without billing. An item counts as purchased
 * only once the store has reported it so.
 */
public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions>
		implements IBillingCtrlActions, IBillingImplListener {

	private static final String TAG = BillingCtrl.class.getSimpleName();

	private IBillingImpl mBillingImpl;
	/**
	 * Every read and write is synchronized on this controller.
	 */
	private final Set<EBillingItem> mPurchased = EnumSet.noneOf(EBillingItem.class);
	/**
	 * One slot only: a second notification before retrieval replaces the first.
	 */
	private BillingNotification mPendingNotification;

	@Override
	public IBillingCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		String billingType = Utils.getBillingType();
		// The comparison ignores case; any other value, or null, leaves mBillingImpl null, so
		// nothing is ever purchased.
		if ("google".equalsIgnoreCase(billingType))
			mBillingImpl = new GoogleBilling3Impl();
		else if ("amazon".equalsIgnoreCase(billingType))
			mBillingImpl = new AmazonBillingImpl();
		// This controller is passed as the listener; AmazonBillingImpl calls
		// onBillingSupportedResult(false) from within create.
		if (mBillingImpl != null)
			mBillingImpl.create(aContext, (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents(), this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		if (mBillingImpl != null)
			mBillingImpl.destroy();
	}

	/** The store's billing, or null in a build without billing. */
	public IBillingImpl getBillingImpl() {
		return mBillingImpl;
	}

	@Override
	public synchronized boolean isPurchased(EBillingItem aItem) {
		return mPurchased.contains(aItem);
	}

	/** The notification announced by onBillingNotificationPending, once; null when none waits. */
	public synchronized BillingNotification getPendingNotification() {
		BillingNotification notification = mPendingNotification;
		mPendingNotification = null;
		return notification;
	}

	@Override
	public void onBillingSupportedResult(boolean supported) {
		Log.d(TAG, "billing supported: " + supported);
	}

	@Override
	public void onItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		synchronized (this) {
			// add or remove returns false when the set already had that state, so repeated reports
			// return early. For example, two purchased reports for G729Codec notify observers
			// once.
			if (purchased ? !mPurchased.add(item) : !mPurchased.remove(item))
				return;
		}
		// Observers are notified after the synchronized block ends, so the lock is not held while
		// their callbacks run.
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver aObserver) {
				aObserver.onItemPurchasedStateChange(item, purchased);
			}
		});
	}

	@Override
	public void onBillingNotification(BillingNotification notification) {
		synchronized (this) {
			mPendingNotification = notification;
		}
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver aObserver) {
				aObserver.onBillingNotificationPending();
			}
		});
	}
}
