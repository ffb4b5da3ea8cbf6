package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Push registration as the main activity sees it, forwarded to the push controller.
 */
public class PushUICtrl extends SpecUICtrl<IUICtrlObserver, IPushUICtrlEvents, Void>
		implements IUIBaseType.PushInterface, IPushUICtrlEvents {

	private IPushCtrlActions mPushCtrl;

	public PushUICtrl(IController ctrl, IUIController uiCtrl) {
		mPushCtrl = (IPushCtrlActions) ctrl.getPushCtrl().getEvents();
	}

	@Override
	public IPushUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public String getGcmRegistrationId(int appVersion) {
		return mPushCtrl.getGcmRegistrationId(appVersion);
	}

	@Override
	public void saveGcmRegistrationId(String regId, int appVersion) {
		mPushCtrl.saveGcmRegistrationId(regId, appVersion);
	}

	@Override
	public void prepareAppShutdown() {
		mPushCtrl.prepareAppShutdown();
	}
}
