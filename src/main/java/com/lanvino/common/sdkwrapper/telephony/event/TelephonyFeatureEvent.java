package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.EventObject;

/**
 * Progress or outcome of a telephony feature: the call it concerns and a SIP-like status code
 * (180 ringing, 200 done, 4xx-6xx failure).
 */
public class TelephonyFeatureEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient CallData call;
	private final int statusCode;

	public TelephonyFeatureEvent(Object source, CallData call, int statusCode) {
		super(source);
		this.call = call;
		this.statusCode = statusCode;
	}

	public CallData getCall() {
		return call;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
