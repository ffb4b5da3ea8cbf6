package com.lanvino.common.util.broadworks;

/**
 * A BroadWorks (XSI) request or configuration failure.
 */
public class BroadWorksException extends Exception {

	private static final long serialVersionUID = 1L;

	public BroadWorksException(String aMessage) {
		super(aMessage);
	}
}
