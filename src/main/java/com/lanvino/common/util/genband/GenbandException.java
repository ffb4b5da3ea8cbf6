package com.lanvino.common.util.genband;

/**
 * Failure of a Genband service request (SOPI, WAM) or a missing Genband account.
 */
public class GenbandException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenbandException(String message) {
		super(message);
	}
}
