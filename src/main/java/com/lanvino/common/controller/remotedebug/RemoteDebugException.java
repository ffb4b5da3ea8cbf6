package com.lanvino.common.controller.remotedebug;

/**
 * Failure to send to, or talk with, the remote debug console.
 */
public class RemoteDebugException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteDebugException(String aMessage) {
		super(aMessage);
	}

	public RemoteDebugException(Throwable aCause) {
		super(aCause);
	}
}
