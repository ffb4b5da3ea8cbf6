package com.lanvino.common.controller.im.rogers;

/**
 * SMS synchronisation controller. Only its failure reasons are here yet, which the SMS sync
 * observer names; the controller itself is written with the SMS sync controllers.
 */
public class SmsSyncController {

	/** Why an SMS synchronisation failed. */
	public enum ESmsSyncFailureReason { ConnectionFailed, ServerError, ParseError }
}
