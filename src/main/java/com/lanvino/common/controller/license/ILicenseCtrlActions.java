package com.lanvino.common.controller.license;

/**
 * Licence state queries.
 */
public interface ILicenseCtrlActions {

	boolean isLicensed(ELicenseType aType);
}
