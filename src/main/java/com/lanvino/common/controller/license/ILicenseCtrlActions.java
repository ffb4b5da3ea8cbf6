package com.lanvino.common.controller.license;

/**
 * Licence state queries.
 */
public interface ILicenseCtrlActions {

	boolean isLicensed(ELicenseType aType);

	/**
	 * Has the licence server verify the key; the observers hear the answer.
	 */
	void verifyLicenseKey(ELicenseType aType, String aKey);
}
