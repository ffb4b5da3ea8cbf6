/*
 * Transport choices for TscfMediaTransportAcc, whose default is the first constant, UDP.
 */
package com.lanvino.common.controller.settings;

public enum ETscfSocketTransportType {
	UDP,
	TCP,
	TLS
}
