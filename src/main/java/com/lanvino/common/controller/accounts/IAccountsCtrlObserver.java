package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Account events: registration status, primary account, list changes and voice mail.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {

	void onAccountStatusChanged(Account aAccount);

	void onPrimaryAccountChanged(Account aAccount);

	void onAccountsChanged(AccountsChangeInfo aChangeInfo);

	void onAccountVMNumberChanged(VoiceMail aVoiceMail);
}
