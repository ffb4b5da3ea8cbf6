package com.lanvino.common.controller.billing.google3;

/**
 * Outcome of an in-app billing operation: the service's response code (0 = OK) and a message.
 */
public class GoogleBilling3Result {

	private final int mResponse;
	private final String mMessage;

	public GoogleBilling3Result(int aResponse, String aMessage) {
		mResponse = aResponse;
		mMessage = aMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
