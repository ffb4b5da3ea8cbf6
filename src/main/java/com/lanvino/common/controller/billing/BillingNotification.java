/*
 * Immutable billing event: its type, a numeric code and a message, all set once by the
 * constructor. BillingCtrl keeps the latest one until getPendingNotification takes it.
 */
package com.lanvino.common.controller.billing;

/**
 * A billing event to be told to the user.
 */
public class BillingNotification {

	public enum EBillingNotificationType {
		GoogleBillingNotSupported,
		GoogleCouldNotRestoreTransactions
	}

	private final EBillingNotificationType mType;
	private final int mCode;
	private final String mMessage;

	public BillingNotification(EBillingNotificationType type, int code, String message) {
		mType = type;
		mCode = code;
		mMessage = message;
	}

	public EBillingNotificationType getType() {
		return mType;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
