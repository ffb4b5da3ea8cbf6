/*
 * Two video rendering modes: CenterCrop and Custom.
 */
package com.lanvino.common.controller.settings.branding;

public enum EVideoRenderingMode {
	CenterCrop,
	Custom
}
