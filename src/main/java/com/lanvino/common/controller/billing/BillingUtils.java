package com.lanvino.common.controller.billing;

import com.lanvino.common.util.Utils;

/**
 * In-app billing exists only in builds sold through an app store (resource app_billing_type
 * google or amazon).
 */
public class BillingUtils {

	public static boolean isBillingAvailable() {
		String billingType = Utils.getBillingType();
		return "google".equalsIgnoreCase(billingType) || "amazon".equalsIgnoreCase(billingType);
	}
}
