package com.lanvino.common.sdkwrapper.telephony.event;

import java.util.EventObject;

/**
 * Completion of a call feature, as reported to its caller: 200 on success, 400 on failure.
 */
public class CallFeatureEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int statusCode;

	public CallFeatureEvent(Object source) {
		super(source);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
