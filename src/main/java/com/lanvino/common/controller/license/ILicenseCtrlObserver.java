/*
 * Listener for licence outcomes; LicenseCtrl notifies these observers when asked to verify a key.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Licence verification events.
 */
public interface ILicenseCtrlObserver extends IRealCtrlObserver {

	/**
	 * LicenseCtrl sends false, an empty message and eNoLicenseServer.
	 */
	void onRequestedLicenseVerified1(ELicenseType aLicenseType, boolean aStatusOk, String aMessage, ELicenseVerificationError aError);

	void onLicenseNotAllowed();

	void onSdkLicenseValidateFailure(String aReason, String aDetails);
}
