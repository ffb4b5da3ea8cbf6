package com.lanvino.common.controller.settings.branding;

/**
 * Where an account template comes from: the generic one per account type, a provisioned one, or one of the brand's providers.
 */
public enum EAccTemplateType {
	Generic,
	Provisioned,
	Branded
}
