package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;

import java.util.List;

/**
 * Account list queries and commands: the primary account, enabling, registration, push and battery
 * saver.
 */
public interface IAccountsCtrlActions {

	Account getAccount(String aNickname);

	Account getPrimaryAccount();

	void setPrimaryAccount(Account aAccount);

	List<Account> getAccounts();

	List<Account> getAccounts(IAccountsFilter aFilter);

	int getAccountsSize();

	ISimpleDataProvider<Account> getAccountsProvider();

	List<Account> getEnabledAccounts(EAccountType aType);

	List<Account> getActiveAccounts(EAccountType aType);

	int getNumberActiveAccounts(EAccountType aType);

	List<Account> getActiveImAccounts();

	List<Account> getActiveSyncableXmppAccounts();

	List<Account> getActiveAccountsWithEnabledSMS(EAccountType aType);

	List<Account> getAccountsWithEnabledPWA();

	List<Account> getEnabledPushAccounts(EAccountType aType);

	List<Account> getAccountsWithActivePush(EAccountType aType);

	/** Adds an account made from the template; Success carries its nickname as details. */
	EAccountResult createAccount(AccTemplate aTemplate);

	void removeAccount(Account aAccount);

	/** Stores the changed account; aApply re-registers it with its new settings. */
	void changeAccount(Account aAccount, boolean aApply);

	void enableAccount(Account aAccount);

	/** aPersist stores the change in the settings; push unregisters an account without storing it. */
	void disableAccount(Account aAccount, boolean aPersist);

	void enableAllAccounts();

	void disableAllAccounts();

	void unregisterAllAccounts();

	void reInit();

	/** aPushActive: the account is unregistered and waits for a push message to register again. */
	void updateAccountPushState(Account aAccount, boolean aPushActive);

	boolean isVideoEnabled(Account aAccount);

	boolean isThereUnsolicitedVMForActiveAccounts();

	int getUnsolicitedVMCountForAllActiveAccounts();

	/** The account's voice mail holds aCount new messages (the observers hear onAccountVMNumberChanged). */
	void setVoiceMailCount(Account aAccount, int aCount);

	void enterBatterySaver(boolean aAuthorized);

	void exitBatterySaver();

	boolean getInBatterySaver();

	void updateBatterySaverStatus();
}
