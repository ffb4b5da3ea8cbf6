package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

/**
 * Message waiting indication: follows the registration of the accounts from start to stop, so that
 * each registered account can have its voice mail state watched.
 */
public class MwiManager implements IRegistrationManagerObserver {

	private static final String LOG_TAG = MwiManager.class.getSimpleName();

	private final RegistrationManager mRegistrationManager;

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
		if (aStatus == EAccountStatus.Registered)
			Log.d(LOG_TAG, "Voice mail of " + aAccount.getStr(EAccSetting.Nickname) + ": the SDK reports no message waiting module");
	}
}
