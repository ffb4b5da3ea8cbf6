/*
 * Four SIP transports, including AUTO alongside UDP, TCP and TLS.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipTransportType {
	UDP,
	TCP,
	TLS,
	AUTO
}
