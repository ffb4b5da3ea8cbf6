package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * Registration events of the registration manager.
 */
public interface IRegistrationManagerObserver {

	/**
	 * aStatus is mapped from the SDK's account status aSdkStatus; aNetworkStatus is the SDK's
	 * network code of the change and aMessage its text.
	 */
	void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aSdkStatus, int aNetworkStatus, String aMessage);
}
