/*
 * Four TSM transports, None or UDP, TCP, TLS.
 */
package com.lanvino.common.controller.settings.branding;

public enum ETsmTransportType {
	None,
	UDP,
	TCP,
	TLS
}
