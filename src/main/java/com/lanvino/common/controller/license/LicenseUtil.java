package com.lanvino.common.controller.license;

import com.lanvino.common.util.Utils;

/**
 * How the build is licensed. A build sold through an app store (its billing type, resource
 * app_billing_type, names the store: google or amazon) is a store build; any other build is a
 * trial, limited to ESetting.TrialDays from its build date.
 */
public class LicenseUtil {

	public static EBaseLicenseType getAppBaseLicenseType() {
		String billingType = Utils.getBillingType();
		if ("google".equalsIgnoreCase(billingType) || "amazon".equalsIgnoreCase(billingType))
			return EBaseLicenseType.eAndroidMarket;
		return EBaseLicenseType.eTrial;
	}
}
