/*
 * Presents the accounts controller to the screens. Most queries and commands pass straight to the
 * controller's actions, and the four account events it observes are relayed, as the same calls, to
 * the UI observers. A few answers are computed here instead: the per-type list, the active IM
 * accounts of a domain, whether an account can call, and fixed voice mail values. The object also
 * keeps the pending account action for the details screen. The constructor attaches it as an
 * observer and onUiCtrlShutDown detaches it.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts as the screens see them: forwards to the accounts controller and relays its events
 * to the UI observers.
 */
public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, Void>
		implements IAccountsCtrlObserver, IUIBaseType.Accounts, IAccountsUiCtrlActions {

	/**
	 * The root controller is kept so the accounts controller's observable can be reached again on
	 * shutdown.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	/**
	 * Set before the details screen opens and read there; it is null until set and nothing here
	 * clears it.
	 */
	private EAccountAction mAccountAction;

	public AccountsUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		// The accounts controller's events object is cast to its actions interface once, and the
		// forwarding methods below use it.
		mAccountsCtrl = (IAccountsCtrlActions) mCtrl.getEvents().getAccountsCtrl().getEvents();
		// From here until onUiCtrlShutDown, account events reach this object and, through it, the
		// UI observers.
		mCtrl.getEvents().getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IAccountsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getAccountsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public Account getAccount(String nickname) {
		return mAccountsCtrl.getAccount(nickname);
	}

	@Override
	public Account getPrimaryAccount() {
		return mAccountsCtrl.getPrimaryAccount();
	}

	@Override
	public void setPrimaryAccount(Account account) {
		mAccountsCtrl.setPrimaryAccount(account);
	}

	@Override
	public List<Account> getAccounts() {
		return mAccountsCtrl.getAccounts();
	}

	@Override
	public List<Account> getAccounts(final EAccountType type) {
		// An anonymous filter compares types by identity, which is exact for an enum; a null type
		// matches only accounts whose type is null.
		return mAccountsCtrl.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account account) {
				return account.getType() == type;
			}
		});
	}

	@Override
	public int getAccountsSize() {
		return mAccountsCtrl.getAccountsSize();
	}

	@Override
	public List<Account> getActiveAccounts(EAccountType type) {
		return mAccountsCtrl.getActiveAccounts(type);
	}

	@Override
	public int getNumberActiveAccounts(EAccountType type) {
		return mAccountsCtrl.getNumberActiveAccounts(type);
	}

	@Override
	public List<Account> getActiveImAccountsForDomain(String domain) {
		// Builds a new list on each call. The domain is compared case-insensitively, so "Corp"
		// matches an account set to "corp"; a null domain is compared as the empty string.
		List<Account> accounts = new ArrayList<Account>();
		for (Account account : mAccountsCtrl.getActiveImAccounts())
			if (account.getStr(EAccSetting.Domain).equalsIgnoreCase(domain == null ? "" : domain))
				accounts.add(account);
		return accounts;
	}

	@Override
	public List<Account> getAccountsWithActivePush(EAccountType type) {
		return mAccountsCtrl.getAccountsWithActivePush(type);
	}

	@Override
	public boolean accountCanMakeCall(Account account) {
		// All four checks must pass and they stop at the first false; a null account gives false
		// instead of an exception.
		return account != null && account.isEnabled() && account.isRegistered() && account.getAllowVoipCallAcc();
	}

	@Override
	public boolean isVideoEnabled(Account account) {
		return mAccountsCtrl.isVideoEnabled(account);
	}

	/**
	 * The status bar adds these to the accounts controller's counts, which hold every message
	 * that the SDK reports; with no other voice mail source they are none, so that no message
	 * counts twice.
	 */
	@Override
	public boolean isThereVMForActiveAccounts() {
		return false;
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		return 0;
	}

	@Override
	public EAccountResult createAccount(AccTemplate template) {
		return mAccountsCtrl.createAccount(template);
	}

	@Override
	public void enableAccount(Account account) {
		mAccountsCtrl.enableAccount(account);
	}

	@Override
	public void removeAccount(Account account) {
		mAccountsCtrl.removeAccount(account);
	}

	@Override
	public void setAccountAction(EAccountAction action) {
		// Only one pending action is kept, so a later call replaces the earlier one.
		mAccountAction = action;
	}

	@Override
	public EAccountAction getAccountAction() {
		return mAccountAction;
	}

	@Override
	public void onAccountStatusChanged(final Account account) {
		// Each event is wrapped in an action for notifyObserver; the parameters are final so the
		// anonymous action can capture them.
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver observer) {
				observer.onAccountStatusChanged(account);
			}
		});
	}

	@Override
	public void onPrimaryAccountChanged(final Account account) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver observer) {
				observer.onPrimaryAccountChanged(account);
			}
		});
	}

	@Override
	public void onAccountsChanged(final AccountsChangeInfo changeInfo) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver observer) {
				observer.onAccountsChanged(changeInfo);
			}
		});
	}

	@Override
	public void onAccountVMNumberChanged(final VoiceMail voiceMail) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver observer) {
				observer.onAccountVMNumberChanged(voiceMail);
			}
		});
	}
}
