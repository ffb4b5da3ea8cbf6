/*
 * Callbacks through which the licence UI controller passes licence verification results and SDK
 * licence validation failures on to screens.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ILicenseUiCtrlObserver extends IUICtrlObserver {

	/**
	 * Called with the licence controller's values unchanged.
	 */
	public void onRequestedLicenseVerified2(ELicenseType licType, boolean found, String errorStr, ELicenseVerificationError errorCode);

	public void onSdkLicenseValidateFailure(String title, String errorStr);
}
