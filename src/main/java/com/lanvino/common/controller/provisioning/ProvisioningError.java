package com.lanvino.common.controller.provisioning;

/**
 * A provisioning failure as observers get it: its reason, the message shown to the user (set by
 * the controller or by the UI layer from the reason) and, for a licence verification failure, the
 * ELicenseVerificationError behind it.
 */
public class ProvisioningError {
	private EProvisioningError mError;
	private String mErrorMsg = "";
	private Object mMoreDetails;

	public ProvisioningError(EProvisioningError error) {
		mError = error;
	}

	public EProvisioningError getError() {
		return mError;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		mErrorMsg = errorMsg;
	}

	public Object getMoreDetails() {
		return mMoreDetails;
	}

	public void setMoreDetails(Object moreDetails) {
		mMoreDetails = moreDetails;
	}
}
