/*
 * Three PRACK modes: Disabled, Supported and Required.
 */
package com.lanvino.common.controller.settings.branding;

public enum EPrackMode {
	Disabled,
	Supported,
	Required
}
