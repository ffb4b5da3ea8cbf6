package com.lanvino.common.controller.settings.branding;

/**
 * How calls dialled in the native dialer are intercepted.
 */
public enum EInterceptType {
	Never,
	Ask,
	Always
}
