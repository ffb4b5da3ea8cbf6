/*
 * Keeps one SDK account per enabled account and turns SDK status events into account statuses.
 * start follows the accounts controller and posts mRegisterAll to the main thread. Account list
 * changes then call register and unregister. register creates and enables a SIP or XMPP SDK
 * account and files it in the active maps. unregister moves it to a leaving map, then disables and
 * destroys it. Status events resolve the account through both maps, drop late registering events
 * of leaving accounts, notify observers through report, then store the status. A leaving account
 * is forgotten at its next non-registering status. Map access is serialized on the instance lock,
 * and stop unregisters everything.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppAccountApi;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Account.AccountEvents;
import com.rendator.sdk.pb.Xmpp.XmppAccountEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the enabled accounts with the SDK: from start to stop, each enabled SIP account has an
 * SDK account (with its conversation settings) and each enabled XMPP account an SDK XMPP account,
 * enabled; account list changes register and unregister accounts. Status events of the SDK
 * accounts are mapped, reported to the observers, then stored in the account.
 */
public class RegistrationManager implements IObservable<IRegistrationManagerObserver>, SipAccountHandler, XmppAccountHandler {

	private static final String LOG_TAG = RegistrationManager.class.getSimpleName();

	/** True while every account is being logged out (the manager stops). */
	private static volatile boolean sToLogoutAll;

	private final SyncObservableDelegate<IRegistrationManagerObserver> mObservers = new SyncObservableDelegate<IRegistrationManagerObserver>();
	/**
	 * Active registrations, SDK account to account. An account appears at most once across
	 * mSipAccounts and mXmppAccounts, because register checks both maps before adding.
	 */
	private final Map<SipAccount, Account> mSipAccounts = new HashMap<SipAccount, Account>();
	private final Map<XmppAccount, Account> mXmppAccounts = new HashMap<XmppAccount, Account>();
	/** SDK accounts being unregistered, until their last status event. */
	private final Map<SipAccount, Account> mLeavingSipAccounts = new HashMap<SipAccount, Account>();
	/**
	 * XMPP counterpart of mLeavingSipAccounts, filled by unregister and emptied by the XMPP status
	 * handler.
	 */
	private final Map<XmppAccount, Account> mLeavingXmppAccounts = new HashMap<XmppAccount, Account>();
	/**
	 * Guarded by the instance lock; start and stop flip it, and mRegisterAll checks it before
	 * registering.
	 */
	private boolean mStarted;

	/**
	 * Handles account list changes in a fixed order: removals first, then changed accounts, then
	 * added ones. Added and re-registered accounts are registered only when they are enabled.
	 */
	private final IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
		@Override
		public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
			for (Account account : aChangeInfo.getRemovedAccounts())
				unregister(account);
			for (Account account : aChangeInfo.getChangedAccounts()) {
				// changed settings take effect through a new registration
				unregister(account);
				// register goes ahead because unregister has just taken the account out of the
				// active map. The old SDK account may still sit in the leaving map at this point.
				if (account.isEnabled())
					register(account);
			}
			for (Account account : aChangeInfo.getAddedAccounts()) {
				if (account.isEnabled())
					register(account);
			}
		}

		@Override
		public void onAccountStatusChanged(Account aAccount) {
		}

		@Override
		public void onPrimaryAccountChanged(Account aAccount) {
		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
		}
	};

	/**
	 * True only while stop runs its unregister loop; start also resets it to false.
	 */
	public static boolean getToLogoutAll() {
		return sToLogoutAll;
	}

	/** Whether the SDK offers XMPP accounts. */
	public static boolean isXmppAvailable() {
		// PhoneHolder.get is null before the phone is created, so XMPP counts as unavailable until
		// then.
		return PhoneHolder.get() != null && XmppAccountApi.get(PhoneHolder.get()) != null;
	}

	/**
	 * Main-thread handler, used only to defer mRegisterAll and to cancel it in stop.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mRegisterAll = new Runnable() {
		@Override
		public void run() {
			synchronized (RegistrationManager.this) {
				// The task runs under the same lock as stop, so a manager stopped after the post
				// registers nothing.
				if (!mStarted)
					return;
				for (Account account : accounts().getAccounts()) {
					if (account.isEnabled())
						register(account);
				}
			}
		}
	};

	/**
	 * Follows the account list until stop, and registers every enabled account once the current
	 * main-thread task is done, so that the managers started with this one observe the first
	 * status changes.
	 */
	public synchronized void start() {
		if (mStarted)
			return;
		mStarted = true;
		sToLogoutAll = false;
		IController controller = SipStackManager.getInstance().getController();
		controller.getAccountsCtrl().getObservable().attachObserver(mAccountsObserver);
		mHandler.post(mRegisterAll);
	}

	/** Unregisters every account. */
	public synchronized void stop() {
		if (!mStarted)
			return;
		mStarted = false;
		// A stop that comes before the main thread has run mRegisterAll drops the pending task, so
		// there is nothing left to register.
		mHandler.removeCallbacks(mRegisterAll);
		sToLogoutAll = true;
		SipStackManager.getInstance().getController().getAccountsCtrl().getObservable().detachObserver(mAccountsObserver);
		// Each active SIP and XMPP account is disabled and destroyed. Its remaining status events
		// still find it through the leaving maps.
		for (Account account : new ArrayList<Account>(allAccounts()))
			unregister(account);
		sToLogoutAll = false;
	}

	private IAccountsCtrlActions accounts() {
		return SipStackManager.getInstance().getAccountsCtrl();
	}

	private synchronized List<Account> allAccounts() {
		List<Account> list = new ArrayList<Account>(mSipAccounts.values());
		list.addAll(mXmppAccounts.values());
		return list;
	}

	private synchronized void register(Account account) {
		// An account that already has an active SDK account is skipped. A leaving SDK account of
		// the same account does not block a new registration.
		if (mSipAccounts.containsValue(account) || mXmppAccounts.containsValue(account))
			return;
		Log.d(LOG_TAG, "register " + account.getStr(EAccSetting.Nickname));
		if (account.getType() == EAccountType.Xmpp) {
			if (!isXmppAvailable())
				return;
			XmppAccount xmppAccount = XmppAccountApi.get(PhoneHolder.get()).newAccount(TypeMapping.mapXmppAccountSettings(account));
			mXmppAccounts.put(xmppAccount, account);
			xmppAccount.addHandler(this);
			xmppAccount.enable();
		} else {
			// Wi-Fi and VPN state are read once, so the account settings and the conversation
			// settings are mapped for the same network.
			boolean isWifi = Utils.isWifiConnected();
			boolean isVpn = isVpn();
			SipAccount sipAccount = SipAccountApi.get(PhoneHolder.get()).newAccount(
					TypeMapping.mapAccountSettings(account, SipStackManager.getInstance().getSettingsCtrl(), isWifi, isVpn));
			SipConversationApi.get(sipAccount).setDefaultSettings(
					TypeMapping.mapConversationSettings(account, SipStackManager.getInstance().getSettingsCtrl(), isWifi, isVpn));
			// The map entry and the handler are in place before enable, so status events caused by
			// enabling can map the SDK account back to the account.
			mSipAccounts.put(sipAccount, account);
			sipAccount.addHandler(this);
			sipAccount.enable();
		}
	}

	private synchronized void unregister(Account account) {
		SipAccount sipAccount = find(mSipAccounts, account);
		if (sipAccount != null) {
			Log.d(LOG_TAG, "unregister " + account.getStr(EAccSetting.Nickname));
			// The SDK account is moved rather than dropped, so the events it sends while
			// unregistering still map back to the account.
			mLeavingSipAccounts.put(sipAccount, mSipAccounts.remove(sipAccount));
			sipAccount.disable();
			sipAccount.destroy();
		}
		XmppAccount xmppAccount = find(mXmppAccounts, account);
		if (xmppAccount != null) {
			Log.d(LOG_TAG, "unregister " + account.getStr(EAccSetting.Nickname));
			mLeavingXmppAccounts.put(xmppAccount, mXmppAccounts.remove(xmppAccount));
			xmppAccount.disable();
			xmppAccount.destroy();
		}
	}

	/**
	 * Matches accounts by identity (==), not by equals.
	 */
	private static <T> T find(Map<T, Account> map, Account account) {
		for (Map.Entry<T, Account> entry : map.entrySet()) {
			if (entry.getValue() == account)
				return entry.getKey();
		}
		return null;
	}

	/**
	 * Matches by nickname with equals. If two accounts share a nickname, the first one in HashMap
	 * order wins, and that order is unspecified.
	 */
	private static <T> T find(Map<T, Account> map, String nickname) {
		for (Map.Entry<T, Account> entry : map.entrySet()) {
			if (entry.getValue().getStr(EAccSetting.Nickname).equals(nickname))
				return entry.getKey();
		}
		return null;
	}

	private boolean isVpn() {
		IController controller = SipStackManager.getInstance().getController();
		// A VPN counts as present when the network controller returns a VPN interface.
		return ((INetworkCtrlEvents) controller.getNetworkCtrl().getEvents()).getVpnNetworkInterface(false) != null;
	}

	@Override
	public void onSipAccountStatusChangedEvent(SipAccount sipAccount, AccountEvents.AccountStatusChangedEvent event) {
		// The lookup also finds leaving SDK accounts, so their final status is still reported.
		// Events from an SDK account the manager does not know are ignored.
		Account account = getAccount(sipAccount);
		if (account == null)
			return;
		// The SDK status and its reason are mapped together. The mapping may give null, which
		// report then ignores.
		EAccountStatus status = TypeMapping.mapAccountStatus(event.getAccountStatus(), event.getReason());
		if (isLateRegistration(mLeavingSipAccounts, sipAccount, status))
			return;
		report(account, status, event.getAccountStatus(), event.getSignalingStatusCode(), event.getSignalingResponseText());
		synchronized (this) {
			// A leaving SDK account is forgotten, and its handler removed, at the first status
			// other than TryingToRegister, including a null mapping. Until then getAccount still
			// resolves it.
			if (status != EAccountStatus.TryingToRegister && mLeavingSipAccounts.remove(sipAccount) != null)
				sipAccount.removeHandler(this);
		}
	}

	@Override
	public void onLicensingError(SipAccount sipAccount, AccountEvents.LicensingErrorEvent event) {
		Log.e(LOG_TAG, "Licensing error: " + event.getErrorText());
	}

	@Override
	public void onAccountStatusChanged(XmppAccount xmppAccount, XmppAccountEvents.XmppAccountStatusChangedEvent event) {
		Account account = getAccount(xmppAccount);
		if (account == null)
			return;
		// XMPP events carry no reason, so 0 is passed. Their error code and text are reported as
		// the network status and message.
		EAccountStatus status = TypeMapping.mapAccountStatus(event.getAccountStatus(), 0);
		if (isLateRegistration(mLeavingXmppAccounts, xmppAccount, status))
			return;
		report(account, status, event.getAccountStatus(), event.getErrorCode(), event.getErrorText());
		synchronized (this) {
			if (status != EAccountStatus.TryingToRegister && mLeavingXmppAccounts.remove(xmppAccount) != null)
				xmppAccount.removeHandler(this);
		}
	}

	/** A leaving SDK account's (late) registering is not the account's status: it keeps its handler until it has left. */
	private synchronized <T> boolean isLateRegistration(Map<T, Account> leaving, T sdkAccount, EAccountStatus status) {
		// When an account is changed, its old SDK account is leaving while a new one registers the
		// same account. A registering or registered event from the old one would overwrite the new
		// one's status, so it is dropped and the handler stays.
		return leaving.containsKey(sdkAccount) && status != null && (status == EAccountStatus.TryingToRegister || status.isRegistered());
	}

	/**
	 * Observers see the account with its previous SDK status; the new one is stored after them.
	 */
	private void report(final Account account, final EAccountStatus status, final int sdkStatus, final int networkStatus, final String message) {
		// A status the mapping left null is neither reported nor stored.
		if (status == null)
			return;
		Log.d(LOG_TAG, account.getStr(EAccSetting.Nickname) + ": " + status + " (" + sdkStatus + ", " + networkStatus + ")");
		mObservers.notifyObserver(new INotificationAction<IRegistrationManagerObserver>() {
			@Override
			public void execute(IRegistrationManagerObserver observer) {
				observer.onAccountStatusChanged(account, status, sdkStatus, networkStatus, message);
			}
		});
		// a disabled account that has left the server shows as disabled
		EAccountStatus stored = !account.isEnabled() && !status.isRegistered() && status != EAccountStatus.TryingToRegister
				? EAccountStatus.Disabled : status;
		// The network code is stored only with RegistrationFailed, and every other status stores
		// 0. For example, an enabled account with RegistrationFailed and code N stores
		// RegistrationFailed and N.
		account.setAccountStatus(stored, sdkStatus, status == EAccountStatus.RegistrationFailed ? networkStatus : 0);
	}

	@Override
	public void attachObserver(IRegistrationManagerObserver observer) {
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IRegistrationManagerObserver observer) {
		mObservers.detachObserver(observer);
	}

	/** The SDK account of the account (also while it is being unregistered), or null. */
	public synchronized SipAccount getSipAccount(Account account) {
		SipAccount sipAccount = find(mSipAccounts, account);
		return sipAccount != null ? sipAccount : find(mLeavingSipAccounts, account);
	}

	/** The SDK account of the account with this nickname. */
	public synchronized SipAccount getSipAccount(String nickname) {
		SipAccount sipAccount = find(mSipAccounts, nickname);
		return sipAccount != null ? sipAccount : find(mLeavingSipAccounts, nickname);
	}

	public synchronized XmppAccount getXmppAccount(Account account) {
		XmppAccount xmppAccount = find(mXmppAccounts, account);
		return xmppAccount != null ? xmppAccount : find(mLeavingXmppAccounts, account);
	}

	public synchronized XmppAccount getXmppAccount(String nickname) {
		XmppAccount xmppAccount = find(mXmppAccounts, nickname);
		return xmppAccount != null ? xmppAccount : find(mLeavingXmppAccounts, nickname);
	}

	public synchronized Account getAccount(SipAccount sipAccount) {
		Account account = mSipAccounts.get(sipAccount);
		return account != null ? account : mLeavingSipAccounts.get(sipAccount);
	}

	public synchronized Account getAccount(XmppAccount xmppAccount) {
		Account account = mXmppAccounts.get(xmppAccount);
		return account != null ? account : mLeavingXmppAccounts.get(xmppAccount);
	}

	/** The SDK account of the primary account when it is registered, else of the first registered SIP account. */
	public synchronized SipAccount getActiveSipAccount() {
		// If there is no primary account, or it is not a registered SIP account, the first
		// registered entry in HashMap order is returned.
		SipAccount primary = find(mSipAccounts, accounts().getPrimaryAccount());
		if (primary != null && mSipAccounts.get(primary).isRegistered())
			return primary;
		for (Map.Entry<SipAccount, Account> entry : mSipAccounts.entrySet()) {
			if (entry.getValue().isRegistered())
				return entry.getKey();
		}
		return null;
	}

	/** Whether the account with this nickname is registered (SIP) or connected (XMPP). */
	public synchronized boolean isConnected(String nickname) {
		// A SIP match decides the result even when an XMPP account has the same nickname.
		SipAccount sipAccount = find(mSipAccounts, nickname);
		if (sipAccount != null)
			return mSipAccounts.get(sipAccount).isRegistered();
		XmppAccount xmppAccount = find(mXmppAccounts, nickname);
		return xmppAccount != null && mXmppAccounts.get(xmppAccount).isRegistered();
	}

	/** The type of the connected network (ConnectivityManager.TYPE_*), or -1 when there is none. */
	public int checkNetworkConnectivity() {
		ConnectivityManager manager = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service gives -1, the same as no connected network.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
