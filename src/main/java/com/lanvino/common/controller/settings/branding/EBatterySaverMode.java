/*
 * Three constants for when battery saving applies; ordinals follow declaration order.
 */
package com.lanvino.common.controller.settings.branding;

public enum EBatterySaverMode {
	Never,
	MobileNetwork,
	Always
}
