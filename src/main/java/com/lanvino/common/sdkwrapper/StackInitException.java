package com.lanvino.common.sdkwrapper;

/**
 * The SIP stack could not be brought up.
 */
public class StackInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public StackInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
