/*
 * Turns registration changes into voice mail subscriptions. Once start attaches the manager to the
 * registration manager, each SIP account that becomes registered gets its SDK MWI object
 * subscribed with the account's voice mail number. Each account that stops being registered is
 * unsubscribed. The SDK reports counts through onMessageWaitingEvent, which maps the SDK account
 * back to the account and hands the count to the account list.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;
import java.util.HashMap;
import java.util.Map;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipMwiApi;
import com.rendator.sdk.handler.SipMwiHandler;

/**
 * Message waiting indication: follows the registration of the accounts from start to stop, and
 * subscribes each registered SIP account to its voice mail state through the SDK, with the
 * account's voice mail number. The new message counts go to the account list.
 */
public class MwiManager implements IRegistrationManagerObserver, SipMwiHandler {

	private static final String LOG_TAG = MwiManager.class.getSimpleName();

	private final RegistrationManager mRegistrationManager;

	/**
	 * The MWI object each account was subscribed with, kept so that the same object is
	 * unsubscribed later.
	 */
	private final Map<Account, SipMwiApi> mSubscribedMwi = new HashMap<>();

	public MwiManager(RegistrationManager registrationManager) {
		mRegistrationManager = registrationManager;
	}

	public void start() {
		mRegistrationManager.attachObserver(this);
	}

	public void stop() {
		mRegistrationManager.detachObserver(this);
	}

	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aSdkStatus, int aNetworkStatus, String aMessage) {
		SipAccount sipAccount = mRegistrationManager.getSipAccount(aAccount);
		// Registration observers run before the new status is stored, so the account still shows
		// its old status. An equal registered state on both sides means there is no transition,
		// e.g. Registered followed by Registered, and nothing is done.
		if (sipAccount == null || aStatus.isRegistered() == aAccount.isRegistered())
			return;
		SipMwiApi mwi = SipMwiApi.get(sipAccount);
		if (aStatus.isRegistered()) {
			Log.d(LOG_TAG, "Subscribing to the voice mail of " + aAccount.getStr(EAccSetting.Nickname));
			mwi.addHandler(this);
			mwi.subscribe(aAccount.getStr(EAccSetting.VMNumber));
			mSubscribedMwi.put(aAccount, mwi);
		} else {
			// The stored object is preferred; the freshly fetched one is only used when the
			// account was never put in the map.
			SipMwiApi subscribed = mSubscribedMwi.remove(aAccount);
			if (subscribed != null)
				mwi = subscribed;
			mwi.unsubscribe();
			mwi.removeHandler(this);
		}
	}

	@Override
	public void onMessageWaitingEvent(SipMwiApi source, int newMessageCount) {
		// Returns null once the registration manager no longer knows the SDK account, and the
		// count is then only logged.
		Account account = mRegistrationManager.getAccount(source.getAccount());
		Log.d(LOG_TAG, "Voice mail: " + newMessageCount + " new message(s)");
		if (account != null)
			SipStackManager.getInstance().getAccountsCtrl().setVoiceMailCount(account, newMessageCount);
	}
}
