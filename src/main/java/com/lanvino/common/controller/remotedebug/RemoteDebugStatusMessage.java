package com.lanvino.common.controller.remotedebug;

/**
 * Status text of the remote debug link, with whether the link is up.
 */
public class RemoteDebugStatusMessage {

	private final String mMessage;
	private final boolean mConnected;

	public RemoteDebugStatusMessage(String aMessage, boolean aConnected) {
		mMessage = aMessage;
		mConnected = aConnected;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
