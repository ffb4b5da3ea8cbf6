package com.lanvino.common.controller.settings.branding;

/**
 * SslAuto lets the stack choose.
 */
public enum ESslTransportType {
	SslAuto,
	SslNone,
	SslV2,
	SslV3,
	SslV1_0,
	TlsV1_1,
	TlsV1_2
}
