/*
 * Three DTMF sending methods named RFC, SIP and INBAND.
 */
package com.lanvino.common.controller.settings.branding;

public enum EDtmfType {
	RFC,
	SIP,
	INBAND
}
