package com.lanvino.common.controller.license;

/**
 * How the application itself is licensed.
 */
public enum EBaseLicenseType {
	eFree,
	eTrial,
	eAndroidMarket
}
