package com.lanvino.common.controller.im;

/**
 * Outcome of sending an instant message: whether it was handed to the stack, and the id (or the
 * comma-separated ids of a split message) the stack gave it, empty when none.
 */
public class MessageReturn {
	public boolean ValidSending = false;
	public String MessageID = "";
}
