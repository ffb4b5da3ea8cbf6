/*
 * Keeps the list of parties asking to watch the user's presence. startPresenceWatcherSubscription
 * attaches the client as subscription handler to an account's SDK presence API. Each incoming
 * subscription then lands in mWatchers under its remote address, observers get the new size, and
 * the controller receives a buddy request for it. acceptSubscription and rejectSubscription take
 * the entry out and answer the SDK subscription, and an ended subscription is dropped the same
 * way. The map is guarded by the instance lock; remove and the new-subscription handler notify
 * observers only after releasing it.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipPresenceApi;
import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.rendator.sdk.pb.Presence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The watchers of the user's presence: while started for an account, each incoming presence
 * subscription (a party that wants to watch the user) is listed by its address until it ends or
 * the user accepts or rejects it. Observers are told the list size and the address that changed,
 * and each new watcher becomes a Genband buddy request of the account.
 */
public class PresenceWatcherSubsClient implements IObservable<IPresenceWatcherSubsObserver>, SipPresenceSubscriptionHandler {

	private static final String LOG_TAG = PresenceWatcherSubsClient.class.getSimpleName();

	/**
	 * Shared instance; getInstance creates it on first use and replaces its controller on every
	 * call, so the last caller's controller is the one that receives buddy requests.
	 */
	private static PresenceWatcherSubsClient sInstance;

	private final SyncObservableDelegate<IPresenceWatcherSubsObserver> mObservers = new SyncObservableDelegate<IPresenceWatcherSubsObserver>();
	/**
	 * Pending watchers by remote address, in arrival order; a second subscription from the same
	 * address replaces the first in the map.
	 */
	private final Map<String, SipPresenceSubscription> mWatchers = new LinkedHashMap<String, SipPresenceSubscription>();
	/**
	 * The presence APIs this client is attached to, so that one API is not attached twice and stop
	 * can detach every one of them.
	 */
	private final List<SipPresenceApi> mApis = new ArrayList<SipPresenceApi>();
	private IController mController;

	public static synchronized PresenceWatcherSubsClient getInstance(IController controller) {
		if (sInstance == null)
			sInstance = new PresenceWatcherSubsClient();
		sInstance.mController = controller;
		return sInstance;
	}

	public synchronized void startPresenceWatcherSubscription(Account account) {
		SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getSipAccount(account);
		SipPresenceApi api = sipAccount != null ? SipPresenceApi.get(sipAccount) : null;
		// Either the account has no SDK account in the registration manager or its API is already
		// attached; in both cases nothing is attached and only a warning is logged.
		if (api == null || mApis.contains(api)) {
			Log.w(LOG_TAG, "No presence watcher subscription for " + account.getStr(EAccSetting.Nickname));
			return;
		}
		api.addSubscriptionHandler(this);
		mApis.add(api);
	}

	public synchronized void stopPresenceWatcherSubscription() {
		for (SipPresenceApi api : mApis)
			api.removeSubscriptionHandler(this);
		mApis.clear();
		mWatchers.clear();
		// Observers get size 0 with an empty address, since the whole list was dropped rather than
		// one watcher changing.
		fireListChanged("");
	}

	/** Lets the watcher at this address see the user's presence. */
	public void acceptSubscription(String user, String address) {
		// Taking the entry out first means a second accept or reject for the same address finds
		// nothing and does not answer the subscription again.
		SipPresenceSubscription subscription = remove(address);
		if (subscription != null) {
			Log.d(LOG_TAG, "Watcher " + user + " accepted");
			// The watcher is answered with the available status, mapped to the SDK's presence
			// type.
			subscription.accept(TypeMapping.mapPresenceStatus(com.lanvino.common.controller.presence.Presence.EPresenceStatus.eAvailable), "");
		}
	}

	public void rejectSubscription(String address) {
		SipPresenceSubscription subscription = remove(address);
		if (subscription != null)
			subscription.reject(403);
	}

	private SipPresenceSubscription remove(String address) {
		SipPresenceSubscription subscription;
		// Only the map access is locked. Observers are told after the lock is released, and only
		// when an entry was actually removed.
		synchronized (this) {
			subscription = mWatchers.remove(address);
		}
		if (subscription != null)
			fireListChanged(address);
		return subscription;
	}

	private void fireListChanged(final String address) {
		final int size;
		// The size is read under the lock so that the count is consistent, even though the
		// notification itself runs unlocked.
		synchronized (this) {
			size = mWatchers.size();
		}
		mObservers.notifyObserver(new INotificationAction<IPresenceWatcherSubsObserver>() {
			@Override
			public void execute(IPresenceWatcherSubsObserver observer) {
				observer.onPresenceWatcherListChanged(size, address);
			}
		});
	}

	@Override
	public void onNewPresenceSubscriptionEvent(SipPresenceSubscription subscription, Presence.PresenceEvents.NewPresenceSubscriptionEvent event) {
		// 1300: an incoming subscription, someone who wants to watch the user
		if (event.getSubscriptionType() != 1300)
			return;
		synchronized (this) {
			mWatchers.put(event.getRemoteAddress(), subscription);
		}
		fireListChanged(event.getRemoteAddress());
		// the watcher asks the user, as an XMPP subscription request does
		Account account = SipStackManager.getInstance().getRegistrationManager().getAccount(subscription.getApi().getAccount());
		BuddyRequest request = new BuddyRequest(event.getRemoteAddress(), "", account.getStr(EAccSetting.Nickname), IBuddyRequest.EBuddyRequestType.Genband, true);
		((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).addNewBuddyRequest(request, true);
	}

	@Override
	public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription subscription, Presence.PresenceEvents.PresenceSubscriptionEndedEvent event) {
		// The map is keyed by address, so the ended subscription is found by scanning the entries
		// for the same instance.
		String address = null;
		synchronized (this) {
			for (Map.Entry<String, SipPresenceSubscription> entry : mWatchers.entrySet()) {
				if (entry.getValue() == subscription)
					address = entry.getKey();
			}
		}
		// A subscription that was already accepted or rejected is no longer listed, so its end
		// changes nothing.
		if (address != null)
			remove(address);
	}

	/**
	 * The remaining subscription events leave the watcher list as it is.
	 */
	@Override
	public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription subscription, Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent event) {
	}

	@Override
	public void onIncomingPresenceStatusEvent(SipPresenceSubscription subscription, Presence.PresenceEvents.IncomingPresenceStatusEvent event) {
	}

	@Override
	public void onPresenceReadyToSendEvent(SipPresenceSubscription subscription, Presence.PresenceEvents.PresenceReadyToSendEvent event) {
	}

	@Override
	public void attachObserver(IPresenceWatcherSubsObserver observer) {
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IPresenceWatcherSubsObserver observer) {
		mObservers.detachObserver(observer);
	}
}
