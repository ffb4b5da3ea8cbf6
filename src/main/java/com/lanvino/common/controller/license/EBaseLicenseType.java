package com.lanvino.common.controller.license;

/**
 * How the application itself is licensed.
 */
public enum EBaseLicenseType {
	eFree("Free"),
	eTrial("Trial"),
	eAndroidMarket("Store");

	private final String mLicenseTypeString;

	EBaseLicenseType(String aLicenseTypeString) {
		mLicenseTypeString = aLicenseTypeString;
	}

	/** The licence type as the About screens show it. */
	public String getLicenseTypeString() {
		return mLicenseTypeString;
	}
}
