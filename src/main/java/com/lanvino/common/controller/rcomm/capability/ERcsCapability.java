package com.lanvino.common.controller.rcomm.capability;

/**
 * Rich communication capabilities a contact or number can be checked for.
 */
public enum ERcsCapability {
	Chat,
	FileTransfer
}
