/*
 * Three video flipping modes: None, Horizontal and Vertical.
 */
package com.lanvino.common.controller.settings.branding;

public enum EVideoFlippingMode {
	None,
	Horizontal,
	Vertical
}
