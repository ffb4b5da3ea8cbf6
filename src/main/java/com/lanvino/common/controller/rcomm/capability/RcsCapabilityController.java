package com.lanvino.common.controller.rcomm.capability;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * RCS capabilities. With FeatureRCS the primary account is the RCS account. Capabilities of
 * contacts are learnt by a capability exchange, which the SDK of this build does not offer: no
 * contact or number is known as capable.
 */
public class RcsCapabilityController extends RCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions>
		implements IRcsCapabilityCtrlActions, IAccountsCtrlObserver {

	private static final String TAG = RcsCapabilityController.class.getSimpleName();

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;

	@Override
	public IRcsCapabilityCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mController = aController;
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) aController.getAccountsCtrl().getEvents();
		aController.getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getAccountsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public Account getRcsAccount() {
		return mSettingsCtrl.getBool(ESetting.FeatureRCS) ? mAccountsCtrl.getPrimaryAccount() : null;
	}

	@Override
	public boolean isRcsAccount(Account aAccount) {
		return aAccount != null && aAccount == getRcsAccount();
	}

	@Override
	public boolean isContactRcsCapable(int aContactId, String aPhoneNumber) {
		return false;
	}

	@Override
	public boolean checkRcsCapability(String aDestination, String aPhoneNumber, ERcsCapability aCapability) {
		return false;
	}

	@Override
	public void removeContact(int aContactId) {
	}

	@Override
	public void synchronizeAllContacts(Map<String, ArrayList<Integer>> aPhonesWithContactIds) {
		if (aPhonesWithContactIds != null)
			Log.d(TAG, aPhonesWithContactIds.size() + " numbers not queried: no capability exchange");
	}

	@Override
	public void onPrimaryAccountChanged(final Account aAccount) {
		if (!mSettingsCtrl.getBool(ESetting.FeatureRCS))
			return;
		notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>() {
			@Override
			public void execute(IRcsCapabilityCtrlObserver aObserver) {
				aObserver.onRcsAccountChanged(aAccount);
			}
		});
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}
}
