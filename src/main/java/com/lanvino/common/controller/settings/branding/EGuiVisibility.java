/*
 * Three GUI states, each a pair of hidden and readonly flags; get turns flags back into a state.
 */
package com.lanvino.common.controller.settings.branding;

/**
 * How a GUI element is shown: Hidden wins over Readonly.
 */
public enum EGuiVisibility {
	Enabled(false, false),
	Readonly(false, true),
	Hidden(true, false);

	private final boolean mHidden;
	private final boolean mReadonly;

	EGuiVisibility(boolean hidden, boolean readonly) {
		mHidden = hidden;
		mReadonly = readonly;
	}

	public boolean getHidden() {
		return mHidden;
	}

	public boolean getReadonly() {
		return mReadonly;
	}

	/**
	 * get(true, true) gives Hidden; no constant has both flags set.
	 */
	public static EGuiVisibility get(boolean hidden, boolean readonly) {
		if (hidden)
			return Hidden;
		return readonly ? Readonly : Enabled;
	}
}
