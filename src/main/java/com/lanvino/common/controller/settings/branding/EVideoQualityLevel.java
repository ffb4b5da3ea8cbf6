package com.lanvino.common.controller.settings.branding;

public enum EVideoQualityLevel {
	Automatic(2),
	Low(1),
	Standard(2),
	High(3);

	/** The SDK's preferred video resolution: 1 CIF, 2 VGA, 3 720p. */
	private final int mIntValue;

	EVideoQualityLevel(int aIntValue) {
		mIntValue = aIntValue;
	}

	public int getIntValue() {
		return mIntValue;
	}
}
