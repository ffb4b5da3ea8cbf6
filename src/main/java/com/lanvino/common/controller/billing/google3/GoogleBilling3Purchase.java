package com.lanvino.common.controller.billing.google3;

/**
 * A purchase the store reported: its product id and the payload given with the order.
 */
public class GoogleBilling3Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	public GoogleBilling3Purchase(String aSku, String aDeveloperPayload) {
		mSku = aSku;
		mDeveloperPayload = aDeveloperPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
