package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Push registration as the main activity sees it, forwarded to the push controller. Once the
 * accounts are handed to the push server on exit (prepareAppShutdown), it ends the service, as
 * the main activity does on exit without push.
 */
public class PushUICtrl extends SpecUICtrl<IUICtrlObserver, IPushUICtrlEvents, Void>
		implements IUIBaseType.PushInterface, IPushUICtrlEvents, IPushCtrlObserver {

	private static final String TAG = PushUICtrl.class.getSimpleName();

	private IController mCtrl;
	private IPushCtrlActions mPushCtrl;

	public PushUICtrl(IController ctrl, IUIController uiCtrl) {
		mCtrl = ctrl;
		mPushCtrl = (IPushCtrlActions) ctrl.getPushCtrl().getEvents();
		mCtrl.getPushCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IPushUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getPushCtrl().getObservable().detachObserver(this);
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

	@Override
	public void onPushInitiatedShutdown() {
		BriaVoipService service = BriaVoipService.Instance();
		Log.d(TAG, "onPushInitiatedShutdown - killing service: " + service);
		if (service != null) {
			service.killService();
		}
	}
}
