package com.lanvino.common.controller.settings;

import java.util.EnumSet;
import java.util.Set;

/**
 * The account switches that a NAT traversal strategy sets.
 */
public enum ENatTravStrategyElem {
	StunWifi(EAccSetting.UseStunWifi),
	StunMobile(EAccSetting.UseStunMobile),
	IceWifi(EAccSetting.UseIceWifi),
	IceMobile(EAccSetting.UseIceMobile),
	DnsSrv(EAccSetting.UseDnsSrv);

	private final EAccSetting mSetting;

	ENatTravStrategyElem(EAccSetting setting) {
		mSetting = setting;
	}

	public EAccSetting getSetting() {
		return mSetting;
	}

	/**
	 * A new, modifiable set on each call.
	 */
	public static Set<EAccSetting> getAllSettingsSet() {
		Set<EAccSetting> set = EnumSet.noneOf(EAccSetting.class);
		for (ENatTravStrategyElem elem : values())
			set.add(elem.mSetting);
		return set;
	}
}
