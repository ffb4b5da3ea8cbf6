package com.lanvino.common.controller.accounts;

/**
 * Result of an account operation (create, change). Success carries details set by the accounts
 * controller, such as the nickname of the account just created.
 */
public enum EAccountResult {
	Success,
	Failure;

	private Object mResultDetails;

	public Object getResultDetails() {
		return mResultDetails;
	}

	public void setResultDetails(Object aDetails) {
		mResultDetails = aDetails;
	}
}
