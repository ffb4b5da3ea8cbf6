/*
 * Wraps the licence controller for the screens. The constructor caches the controller's actions
 * and attaches as its observer, and onUiCtrlShutDown detaches again. isLicensed is forwarded and
 * error messages are built locally. Verification results and SDK validation failures are relayed
 * to UI observers, while a not-allowed notice is only logged.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.good.gd.R;

/**
 * Fronts the licence controller: licence queries are forwarded to it, and its verification
 * results reach the UI observers.
 */
public class LicenseUiCtrl extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, IUIStateEnum>
						   implements ILicenseCtrlObserver, IUIBaseType.License, ILicenseUiCtrlActions {

	private static final String LOG_TAG = LicenseUiCtrl.class.getSimpleName();

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private ILicenseCtrlActions mLicenseCtrl;

	public LicenseUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		// Cast once here; the observable is fetched again from the controller on attach and on
		// detach.
		mLicenseCtrl = (ILicenseCtrlActions) mCtrl.getEvents().getLicenseCtrl().getEvents();
		mCtrl.getEvents().getLicenseCtrl().getObservable().attachObserver(this);
	}

	@Override
	public ILicenseUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getLicenseCtrl().getObservable().detachObserver(this);
	}

	@Override
	public boolean isLicensed(ELicenseType type) {
		return mLicenseCtrl.isLicensed(type);
	}

	@Override
	public String getLicenseVerificationErrorMessage(ELicenseVerificationError error) {
		// Joins the localized failure text with the error's string form in parentheses; a null
		// error shows as "(null)".
		return LocalString.getStr(R.string.tLicenseVerificationFailed) + " (" + error + ")";
	}

	@Override
	public void onRequestedLicenseVerified1(final ELicenseType licType, final boolean found, final String errorStr, final ELicenseVerificationError errorCode) {
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>() {
			@Override
			public void execute(ILicenseUiCtrlObserver observer) {
				observer.onRequestedLicenseVerified2(licType, found, errorStr, errorCode);
			}
		});
	}

	@Override
	public void onLicenseNotAllowed() {
		// Only logged as a warning; UI observers are not told.
		Log.w(LOG_TAG, "onLicenseNotAllowed");
	}

	@Override
	public void onSdkLicenseValidateFailure(final String title, final String errorStr) {
		// The title and text reach observers unchanged.
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>() {
			@Override
			public void execute(ILicenseUiCtrlObserver observer) {
				observer.onSdkLicenseValidateFailure(title, errorStr);
			}
		});
	}
}
