package com.lanvino.common.controller.billing.google3;

/**
 * The purchases the store reports as owned. No store client reaches a billing service here (see
 * GoogleBilling3Helper), so the inventory owns nothing.
 */
public class GoogleBilling3Inventory {

	/** @return the purchase of aSku, or null when it is not owned */
	public GoogleBilling3Purchase getPurchase(String aSku) {
		return null;
	}
}
