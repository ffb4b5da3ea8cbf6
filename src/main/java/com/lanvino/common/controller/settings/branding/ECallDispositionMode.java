package com.lanvino.common.controller.settings.branding;

/**
 * What is done with an incoming call the user does not take; none leaves it ringing. The phone
 * controller reads ordinal 0 as voicemail and 1 as redirect (push to cell).
 */
public enum ECallDispositionMode {
	sendVM,
	pushCell,
	callForward,
	none
}
