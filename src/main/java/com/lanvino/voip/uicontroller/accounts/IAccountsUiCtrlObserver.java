/*
 * Receives the account events that AccountsUiCtrl relays from the accounts controller, one method
 * per event, each with the argument the controller reported.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IAccountsUiCtrlObserver extends IUICtrlObserver {

	public void onAccountStatusChanged(Account account);

	public void onPrimaryAccountChanged(Account account);

	public void onAccountsChanged(AccountsChangeInfo changeInfo);

	public void onAccountVMNumberChanged(VoiceMail voiceMail);
}
