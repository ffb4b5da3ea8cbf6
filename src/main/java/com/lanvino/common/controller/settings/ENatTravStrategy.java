/*
 * Maps each per-account NAT traversal strategy to fixed on or off values for the STUN, ICE and DNS
 * SRV switches.
 */
package com.lanvino.common.controller.settings;

/**
 * Per-account NAT traversal strategies; see ETravStrategy for the global ones.
 */
public enum ENatTravStrategy {
	Application(true, true, true, true, false),
	Server(false, false, false, false, true),
	Custom(false, false, false, false, false);

	private final boolean[] mValues;

	ENatTravStrategy(boolean stunWifi, boolean stunMobile, boolean iceWifi, boolean iceMobile, boolean dnsSrv) {
		// The array order must follow ENatTravStrategyElem's ordinals, which getValue uses as
		// indexes.
		mValues = new boolean[]{stunWifi, stunMobile, iceWifi, iceMobile, dnsSrv};
	}

	public boolean getValue(ENatTravStrategyElem elem) {
		return mValues[elem.ordinal()];
	}
}
