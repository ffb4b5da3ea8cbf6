package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface ILicenseUiCtrlActions extends IUICtrlEvents {

	public boolean isLicensed(ELicenseType type);

	/**
	 * @return the text shown to the user for the error
	 */
	public String getLicenseVerificationErrorMessage(ELicenseVerificationError error);
}
