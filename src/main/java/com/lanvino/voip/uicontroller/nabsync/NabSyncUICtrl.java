package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Asks for the network address book sync of the device's own contacts. The operator's address
 * book server is not reachable here, so a request is only logged with what triggered it.
 */
public class NabSyncUICtrl extends SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, Void>
		implements IUIBaseType.NabSyncInterface, INabSyncUICtrlActions {

	private static final String TAG = NabSyncUICtrl.class.getSimpleName();

	private IUIController mUICtrl;

	public NabSyncUICtrl(IController ctrl, IUIController uiCtrl) {
		mUICtrl = uiCtrl;
	}

	@Override
	public INabSyncUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void syncContacts(NabSyncController.NabSyncTrigger trigger) {
		NabSyncAccountUtil.ContactAccount account = NabSyncAccountUtil.getContactAccountForDevice(mUICtrl.getContext());
		Log.d(TAG, "syncContacts " + trigger + ", device contacts account: " + (account == null ? "none" : account.name));
	}
}
