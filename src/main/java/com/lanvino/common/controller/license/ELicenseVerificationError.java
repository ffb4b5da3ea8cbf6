package com.lanvino.common.controller.license;

/**
 * Outcome of a licence verification; eNone when the licence was verified.
 */
public enum ELicenseVerificationError {
	eNone,
	/** No licence server could be asked, so the key is not verified. */
	eNoLicenseServer
}
