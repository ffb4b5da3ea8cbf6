package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.sdkwrapper.IRegistrationManagerObserver;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.StackInitException;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The account list. Accounts are stored in the settings slots Account0..Account(MaxAccounts-1), in
 * list order; the first SIP account is the primary one. The registration manager registers the
 * enabled accounts and follows the changes reported to the observers (onAccountsChanged); its
 * status events reach the observers as onAccountStatusChanged. In the background the battery
 * saver (setting BatterySaver) unregisters the accounts until the app comes back.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
		implements IAccountsCtrlActions, IRegistrationManagerObserver {

	private static final String TAG = AccountsCtrl.class.getSimpleName();

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private final List<Account> mAccounts = new ArrayList<Account>();
	/** Accounts unregistered by push, waiting for a push message to register again. */
	private final Set<Account> mPushActiveAccounts = new HashSet<Account>();
	/** New voice mail messages of each account, as its message waiting subscription reports them. */
	private final Map<Account, Integer> mVoiceMailCounts = new HashMap<Account, Integer>();
	private Handler mHandler;
	private boolean mInBackground;
	private boolean mInBatterySaver;

	private final ISimpleDataProvider<Account> mAccountsProvider = new ISimpleDataProvider<Account>() {
		@Override
		public int getItemsCount() {
			return getAccountsSize();
		}

		@Override
		public Account getItemAt(int position) {
			return getAccounts().get(position);
		}

		@Override
		public void clean() {
		}
	};

	/** A successful import commits the imported accounts to the slots: the list is read again. */
	private final IMigrateCtrlObserver mMigrateObserver = new IMigrateCtrlObserver() {
		@Override
		public void onImportStateChanged(MigrateImport.EMigrateImportState aState) {
			if (aState == MigrateImport.EMigrateImportState.ImportSuccess)
				reInit();
		}
	};

	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mController = aController;
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mHandler = new Handler(Looper.getMainLooper());
		boolean named;
		synchronized (this) {
			named = readAccounts(mAccounts);
		}
		// Slots without a nickname (provisioned ones) get it stored now.
		if (named)
			writeAccounts();
		SipStackManager.getInstance().getRegistrationManager().attachObserver(this);
		aController.getMigrateCtrl().getObservable().attachObserver(mMigrateObserver);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		SipStackManager.getInstance().getRegistrationManager().detachObserver(this);
		mController.getMigrateCtrl().getObservable().detachObserver(mMigrateObserver);
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Adds the accounts of the settings slots to aAccounts, each with a nickname unique in the list.
	 * @return true when a nickname was given (the slots are then to be stored again)
	 */
	private boolean readAccounts(List<Account> aAccounts) {
		boolean named = false;
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		for (int i = 0; i < maxAccounts; i++) {
			Account account = (Account) mSettingsCtrl.getSettingValue(ESetting.valueOf("Account" + i)).convert(null, Account.class);
			if (account != null) {
				if (TextUtils.isEmpty(account.getStr(EAccSetting.Nickname)) || find(aAccounts, account.getStr(EAccSetting.Nickname)) != null) {
					account.set(EAccSetting.Nickname, newNickname(aAccounts, account));
					named = true;
				}
				account.setId(i);
				aAccounts.add(account);
			}
		}
		return named;
	}

	/** Stores the list in the slots, in list order; the free slots are cleared. */
	private synchronized void writeAccounts() {
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		for (int i = 0; i < maxAccounts; i++) {
			ESetting slot = ESetting.valueOf("Account" + i);
			if (i < mAccounts.size()) {
				mAccounts.get(i).setId(i);
				transaction.set(slot, mAccounts.get(i).getAccountSettings());
			} else {
				transaction.set(slot, (Map<EAccSetting, SimpleSettingValue>) null);
			}
		}
		transaction.commitUpdates();
	}

	/** The account name, else user@domain, numbered when the list already holds it. */
	private static String newNickname(List<Account> aAccounts, AccTemplate aAccount) {
		String base = aAccount.getStr(EAccSetting.AccountName);
		if (TextUtils.isEmpty(base))
			base = aAccount.getStr(EAccSetting.UserName) + "@" + aAccount.getStr(EAccSetting.Domain);
		String nickname = base;
		for (int i = 2; find(aAccounts, nickname) != null; i++)
			nickname = base + " (" + i + ")";
		return nickname;
	}

	private static Account find(List<Account> aAccounts, String aNickname) {
		for (Account account : aAccounts) {
			if (account.getStr(EAccSetting.Nickname).equals(aNickname))
				return account;
		}
		return null;
	}

	/**
	 * Adds an account made from aTemplate in the first free slot. On Success the result details
	 * hold its nickname; Failure when every slot is taken.
	 */
	@Override
	public EAccountResult createAccount(AccTemplate aTemplate) {
		final Account account = new Account(aTemplate);
		synchronized (this) {
			if (mAccounts.size() >= mSettingsCtrl.getInt(ESetting.MaxAccounts))
				return EAccountResult.Failure;
			account.set(EAccSetting.Nickname, newNickname(mAccounts, account));
			mAccounts.add(account);
		}
		writeAccounts();
		AccountsChangeInfo changeInfo = new AccountsChangeInfo();
		changeInfo.getAddedAccounts().add(account);
		fireAccountsChanged(changeInfo);
		if (getPrimaryAccount() == account)
			firePrimaryAccountChanged(account);
		EAccountResult.Success.setResultDetails(account.getStr(EAccSetting.Nickname));
		return EAccountResult.Success;
	}

	/** Removes the account from the list and its slot; the registration manager unregisters it. */
	@Override
	public void removeAccount(Account aAccount) {
		Account primary = getPrimaryAccount();
		synchronized (this) {
			if (!mAccounts.remove(aAccount))
				return;
			mPushActiveAccounts.remove(aAccount);
		}
		writeAccounts();
		AccountsChangeInfo changeInfo = new AccountsChangeInfo();
		changeInfo.getRemovedAccounts().add(aAccount);
		fireAccountsChanged(changeInfo);
		if (primary == aAccount)
			firePrimaryAccountChanged(getPrimaryAccount());
	}

	@Override
	public synchronized Account getAccount(String aNickname) {
		return aNickname == null ? null : find(mAccounts, aNickname);
	}

	@Override
	public synchronized Account getPrimaryAccount() {
		for (Account account : mAccounts) {
			if (account.getType() == EAccountType.Sip)
				return account;
		}
		return null;
	}

	/** Moves the account to the head of the list, which is stored. */
	@Override
	public void setPrimaryAccount(Account aAccount) {
		synchronized (this) {
			if (aAccount == null || aAccount.getType() != EAccountType.Sip || !mAccounts.remove(aAccount))
				return;
			mAccounts.add(0, aAccount);
		}
		writeAccounts();
		firePrimaryAccountChanged(aAccount);
	}

	@Override
	public synchronized List<Account> getAccounts() {
		return new ArrayList<Account>(mAccounts);
	}

	@Override
	public synchronized List<Account> getAccounts(IAccountsFilter aFilter) {
		List<Account> accounts = new ArrayList<Account>();
		for (Account account : mAccounts) {
			if (aFilter.pass(account))
				accounts.add(account);
		}
		return accounts;
	}

	@Override
	public synchronized int getAccountsSize() {
		return mAccounts.size();
	}

	@Override
	public ISimpleDataProvider<Account> getAccountsProvider() {
		return mAccountsProvider;
	}

	@Override
	public List<Account> getEnabledAccounts(final EAccountType aType) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return aAccount.getType() == aType && aAccount.isEnabled();
			}
		});
	}

	@Override
	public List<Account> getActiveAccounts(final EAccountType aType) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return aAccount.getType() == aType && ACTIVE.pass(aAccount);
			}
		});
	}

	@Override
	public int getNumberActiveAccounts(EAccountType aType) {
		return getActiveAccounts(aType).size();
	}

	/** Active XMPP accounts, and active SIP accounts with IM and presence. */
	@Override
	public List<Account> getActiveImAccounts() {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return ACTIVE.pass(aAccount)
						&& (aAccount.getType() == EAccountType.Xmpp || aAccount.getBool(EAccSetting.IsIMPresence));
			}
		});
	}

	@Override
	public List<Account> getActiveSyncableXmppAccounts() {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return aAccount.getType() == EAccountType.Xmpp && ACTIVE.pass(aAccount)
						&& aAccount.getBool(EAccSetting.RemoteSyncEnabled);
			}
		});
	}

	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(final EAccountType aType) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return aAccount.getType() == aType && ACTIVE.pass(aAccount) && aAccount.getBool(EAccSetting.IsSMS);
			}
		});
	}

	/** Enabled SIP accounts with the presence watcher. */
	@Override
	public List<Account> getAccountsWithEnabledPWA() {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return ENABLED_SIP.pass(aAccount) && aAccount.getBool(EAccSetting.GenbandAccEnablePresenceWatcher);
			}
		});
	}

	@Override
	public List<Account> getEnabledPushAccounts(final EAccountType aType) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return aAccount.getType() == aType && aAccount.isEnabled() && aAccount.getBool(EAccSetting.UsePushNotifications);
			}
		});
	}

	@Override
	public List<Account> getAccountsWithActivePush(final EAccountType aType) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAccount) {
				return aAccount.getType() == aType && mPushActiveAccounts.contains(aAccount);
			}
		});
	}

	@Override
	public void changeAccount(Account aAccount, boolean aApply) {
		synchronized (this) {
			if (!mAccounts.contains(aAccount))
				return;
		}
		writeAccounts();
		if (aApply) {
			AccountsChangeInfo changeInfo = new AccountsChangeInfo();
			changeInfo.getChangedAccounts().add(aAccount);
			fireAccountsChanged(changeInfo);
		}
	}

	@Override
	public void enableAccount(Account aAccount) {
		setEnabled(aAccount, true, true);
	}

	@Override
	public void disableAccount(Account aAccount, boolean aPersist) {
		setEnabled(aAccount, false, aPersist);
	}

	@Override
	public void enableAllAccounts() {
		for (Account account : getAccounts())
			setEnabled(account, true, true);
	}

	@Override
	public void disableAllAccounts() {
		for (Account account : getAccounts())
			setEnabled(account, false, true);
	}

	private void setEnabled(Account aAccount, boolean aEnabled, boolean aPersist) {
		if (aAccount == null || aAccount.isEnabled() == aEnabled)
			return;
		aAccount.set(EAccSetting.Enabled, aEnabled);
		if (aPersist) {
			writeAccounts();
		}
		aAccount.setAccountStatus(aEnabled ? EAccountStatus.Unregistered : EAccountStatus.Disabled, aAccount.getLastSdkAccountStatus(), 0);
		AccountsChangeInfo changeInfo = new AccountsChangeInfo();
		changeInfo.getChangedAccounts().add(aAccount);
		fireAccountsChanged(changeInfo);
		fireAccountStatusChanged(aAccount);
	}

	/** Unregisters every account, leaving them enabled (shutdown, logout). */
	@Override
	public void unregisterAllAccounts() {
		SipStackManager.getInstance().getRegistrationManager().stop();
	}

	/**
	 * Reloads the list from the settings (provisioning writes the slots) and re-initializes the SIP
	 * stack, which registers the enabled accounts again. An account kept under its nickname stays
	 * the same object, with the stored values.
	 */
	@Override
	public void reInit() {
		Log.d(TAG, "reInit");
		AccountsChangeInfo changeInfo = new AccountsChangeInfo();
		Account primary = getPrimaryAccount();
		synchronized (this) {
			List<Account> stored = new ArrayList<Account>();
			readAccounts(stored);
			List<Account> accounts = new ArrayList<Account>();
			for (Account account : stored) {
				Account old = find(mAccounts, account.getStr(EAccSetting.Nickname));
				if (old == null) {
					changeInfo.getAddedAccounts().add(account);
					accounts.add(account);
				} else {
					if (!old.getAccountSettings().equals(account.getAccountSettings())) {
						account.copyValuesToTemplate(old);
						if (!old.isEnabled())
							old.setAccountStatus(EAccountStatus.Disabled, old.getLastSdkAccountStatus(), 0);
						else if (old.getAccountStatus() == EAccountStatus.Disabled)
							old.setAccountStatus(EAccountStatus.Unregistered, old.getLastSdkAccountStatus(), 0);
						changeInfo.getChangedAccounts().add(old);
					}
					accounts.add(old);
				}
			}
			for (Account old : mAccounts) {
				if (!accounts.contains(old)) {
					changeInfo.getRemovedAccounts().add(old);
					mPushActiveAccounts.remove(old);
				}
			}
			mAccounts.clear();
			mAccounts.addAll(accounts);
		}
		writeAccounts();
		fireAccountsChanged(changeInfo);
		if (primary != getPrimaryAccount())
			firePrimaryAccountChanged(getPrimaryAccount());
		try {
			SipStackManager.getInstance().reInitialize();
		} catch (StackInitException e) {
			Log.e(TAG, "SIP stack re-initialization failed", e);
		}
	}

	@Override
	public void updateAccountPushState(Account aAccount, boolean aPushActive) {
		synchronized (this) {
			if (aPushActive)
				mPushActiveAccounts.add(aAccount);
			else
				mPushActiveAccounts.remove(aAccount);
		}
	}

	/** The account offers video when it and the video setting allow it, and video is a feature of the app. */
	@Override
	public boolean isVideoEnabled(Account aAccount) {
		return aAccount != null && aAccount.getBool(EAccSetting.VideoEnabled)
				&& mSettingsCtrl.getBool(ESetting.VideoEnabled) && mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo);
	}

	/** New voice mail messages of the active accounts (see MwiManager). */
	@Override
	public boolean isThereUnsolicitedVMForActiveAccounts() {
		return getUnsolicitedVMCountForAllActiveAccounts() > 0;
	}

	@Override
	public synchronized int getUnsolicitedVMCountForAllActiveAccounts() {
		int count = 0;
		for (Account account : mAccounts) {
			if (IAccountsFilter.ACTIVE.pass(account) && mVoiceMailCounts.containsKey(account))
				count += mVoiceMailCounts.get(account);
		}
		return count;
	}

	@Override
	public void setVoiceMailCount(final Account aAccount, final int aCount) {
		synchronized (this) {
			mVoiceMailCounts.put(aAccount, aCount);
		}
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver aObserver) {
				aObserver.onAccountVMNumberChanged(new VoiceMail(aAccount.getStr(EAccSetting.Nickname), aCount));
			}
		});
	}

	@Override
	public void enterBatterySaver(boolean aAuthorized) {
		Log.d(TAG, "enterBatterySaver authorized=" + aAuthorized);
		mInBackground = true;
		updateBatterySaverStatus();
	}

	@Override
	public void exitBatterySaver() {
		Log.d(TAG, "exitBatterySaver");
		mInBackground = false;
		updateBatterySaverStatus();
	}

	@Override
	public boolean getInBatterySaver() {
		return mInBatterySaver;
	}

	/**
	 * In the background with no call, the battery saver unregisters the accounts: always, or on
	 * mobile networks only (mode MobileNetwork, no Wi-Fi). Out of it they register again.
	 */
	@Override
	public void updateBatterySaverStatus() {
		EBatterySaverMode mode = (EBatterySaverMode) mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		boolean saver = mInBackground
				&& (mode == EBatterySaverMode.Always || (mode == EBatterySaverMode.MobileNetwork && !Utils.isWifiConnected()))
				&& ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getCallCount() == 0;
		if (saver == mInBatterySaver)
			return;
		mInBatterySaver = saver;
		RegistrationManager registrationManager = SipStackManager.getInstance().getRegistrationManager();
		Log.d(TAG, "battery saver " + (saver ? "on" : "off"));
		if (saver)
			registrationManager.stop();
		else
			registrationManager.start();
	}

	/**
	 * Registration events are reported once the registration manager has stored the new status in
	 * the account (it does so right after its observers), on the main thread.
	 */
	@Override
	public void onAccountStatusChanged(final Account aAccount, EAccountStatus aStatus, int aSdkStatus, int aNetworkStatus, String aMessage) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				fireAccountStatusChanged(aAccount);
			}
		});
	}

	private void fireAccountsChanged(final AccountsChangeInfo aChangeInfo) {
		if (aChangeInfo.getAddedAccounts().isEmpty() && aChangeInfo.getRemovedAccounts().isEmpty()
				&& aChangeInfo.getChangedAccounts().isEmpty())
			return;
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver aObserver) {
				aObserver.onAccountsChanged(aChangeInfo);
			}
		});
	}

	private void fireAccountStatusChanged(final Account aAccount) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver aObserver) {
				aObserver.onAccountStatusChanged(aAccount);
			}
		});
	}

	private void firePrimaryAccountChanged(final Account aAccount) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver aObserver) {
				aObserver.onPrimaryAccountChanged(aAccount);
			}
		});
	}
}
