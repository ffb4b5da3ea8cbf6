/*
 * Pairs each traversal switch with its boolean setting, and reads or lists those settings as a
 * whole. ETravStrategy indexes its value arrays by these ordinals.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The global NAT traversal switches that a strategy sets.
 */
public enum ETravStrategyElem {
	/**
	 * Keep this order: it must match the stun, stun3G, ice, ice3G, dns order of ETravStrategy's
	 * arrays.
	 */
	Stun(ESetting.UseStun),
	Stun3G(ESetting.UseStun3G),
	Ice(ESetting.UseIce),
	Ice3G(ESetting.UseIce3G),
	Dns(ESetting.UseDnsSrv);

	private final ESetting mSetting;

	ETravStrategyElem(ESetting setting) {
		mSetting = setting;
	}

	public ESetting getSetting() {
		return mSetting;
	}

	/**
	 * The array follows declaration order.
	 */
	public static ESetting[] getAllSettings() {
		ETravStrategyElem[] elems = values();
		ESetting[] settings = new ESetting[elems.length];
		for (int i = 0; i < elems.length; i++)
			settings[i] = elems[i].mSetting;
		return settings;
	}

	/**
	 * A new, modifiable set on each call.
	 */
	public static Set<ESetting> getAllSettingsSet() {
		Set<ESetting> set = EnumSet.noneOf(ESetting.class);
		for (ETravStrategyElem elem : values())
			set.add(elem.mSetting);
		return set;
	}

	/**
	 * Each element is present in the map, holding its setting's current value.
	 */
	public static Map<ETravStrategyElem, Boolean> getValuesMap(ISettingsReader<ESetting> settings) {
		Map<ETravStrategyElem, Boolean> map = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
		for (ETravStrategyElem elem : values())
			map.put(elem, settings.getBool(elem.mSetting));
		return map;
	}
}
