package com.lanvino.common.controller.settings.branding;

public enum EVideoQualityLevel {
	Automatic,
	Low,
	Standard,
	High
}
