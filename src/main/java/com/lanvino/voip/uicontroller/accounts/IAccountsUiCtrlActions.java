package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;

import java.util.List;

/**
 * The accounts as the screens see them: queries, and the commands that the settings and the
 * developer tools give.
 */
public interface IAccountsUiCtrlActions extends IUICtrlEvents {

	/**
	 * @return the account of the nickname, or null when there is none
	 */
	public Account getAccount(String nickname);

	public Account getPrimaryAccount();

	public void setPrimaryAccount(Account account);

	public List<Account> getAccounts();

	public List<Account> getAccounts(EAccountType type);

	public int getAccountsSize();

	public List<Account> getActiveAccounts(EAccountType type);

	public int getNumberActiveAccounts(EAccountType type);

	/**
	 * @return the active IM accounts whose domain is the given one
	 */
	public List<Account> getActiveImAccountsForDomain(String domain);

	public List<Account> getAccountsWithActivePush(EAccountType type);

	/**
	 * @return whether the account is registered and may place calls now
	 */
	public boolean accountCanMakeCall(Account account);

	public boolean isVideoEnabled(Account account);

	public boolean isThereVMForActiveAccounts();

	public int getVMCountForAllMwiSubscribedActiveAccounts();

	/**
	 * Creates an account from the template; on success the result's details hold its nickname.
	 */
	public EAccountResult createAccount(AccTemplate template);

	public void enableAccount(Account account);

	public void removeAccount(Account account);

	/**
	 * What the account details screen opened next is for.
	 */
	public void setAccountAction(EAccountAction action);

	/**
	 * @return what the account details screen is opened for, or null when it edits an account
	 */
	public EAccountAction getAccountAction();
}
