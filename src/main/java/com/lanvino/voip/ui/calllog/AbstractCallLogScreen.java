package com.lanvino.voip.ui.calllog;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;

/**
 * Base of the call log screens: the call log UI controller, and whether RCS is on (a screen then
 * observes the accounts, as RCS capabilities follow account status).
 */
public abstract class AbstractCallLogScreen extends BaseScreen implements IAccountsUiCtrlObserver {

	protected ICallLogUiCtrlEvents mCallLogUICtrl;
	protected boolean mFeatureRcs;

	public AbstractCallLogScreen(MainActivity activity) {
		super(activity);
		mCallLogUICtrl = activity.getUIController().getLogUICBase().getUICtrlEvents();
		mFeatureRcs = Controllers.get().settings.getBool(ESetting.FeatureRCS);
	}

	protected ICallLogUiCtrlEvents getCallLogUiCtrl() {
		return mCallLogUICtrl;
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
}
