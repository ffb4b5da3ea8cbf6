package com.lanvino.common.controller.settings.branding;

/**
 * What is done with an incoming call the user does not take; none leaves it ringing.
 */
public enum ECallDispositionMode {
	none,
	sendVM,
	pushCell,
	callForward
}
