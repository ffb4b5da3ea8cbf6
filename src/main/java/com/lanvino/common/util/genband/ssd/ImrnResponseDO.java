package com.lanvino.common.util.genband.ssd;

/**
 * Answer of a single-stage dialing request: the IMRN (routing number) to dial natively, or the
 * HTTP status code and error of a failed request.
 */
public class ImrnResponseDO {
	private String mImrn;
	private int mHttpStatusCode;
	private String mErrorDescription;

	public String getImrn() {
		return mImrn;
	}

	public void setImrn(String imrn) {
		mImrn = imrn;
	}

	public int getHttpStatusCode() {
		return mHttpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		mHttpStatusCode = httpStatusCode;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		mErrorDescription = errorDescription;
	}
}
