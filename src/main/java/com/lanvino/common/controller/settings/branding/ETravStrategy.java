package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Global NAT traversal strategies. Application does the traversal in the client (STUN and ICE),
 * Server leaves it to the server (DNS SRV lookups only), Custom takes the user's own switches
 * stored in TravStrategyUser.
 */
public enum ETravStrategy {
	Application(true, true, true, true, false),
	Server(false, false, false, false, true),
	Custom(false, false, false, false, false);

	private final boolean[] mValues;

	ETravStrategy(boolean stun, boolean stun3G, boolean ice, boolean ice3G, boolean dns) {
		mValues = new boolean[]{stun, stun3G, ice, ice3G, dns};
	}

	private boolean getValue(ETravStrategyElem elem) {
		return mValues[elem.ordinal()];
	}

	/**
	 * Writes this strategy's element values. Custom writes the stored user values; an element the
	 * user map lacks keeps its current value.
	 */
	public void applyStrategy(ISettings<ESetting> settings) {
		Map<ETravStrategyElem, Boolean> user = this == Custom
				? settings.<ETravStrategyElem, Boolean>getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class)
				: null;

		for (ETravStrategyElem elem : ETravStrategyElem.values()) {
			if (user == null)
				settings.set(elem.getSetting(), getValue(elem));
			else if (user.get(elem) != null)
				settings.set(elem.getSetting(), user.get(elem));
		}
	}

	/**
	 * The fixed strategies (all but Custom) whose element values equal the current settings.
	 */
	public static Set<ETravStrategy> determineStrategy(ISettingsReader<ESetting> settings) {
		Set<ETravStrategy> matching = EnumSet.noneOf(ETravStrategy.class);

		for (ETravStrategy strategy : values()) {
			if (strategy == Custom)
				continue;

			boolean matches = true;
			for (ETravStrategyElem elem : ETravStrategyElem.values())
				matches &= settings.getBool(elem.getSetting()) == strategy.getValue(elem);

			if (matches)
				matching.add(strategy);
		}

		return matching;
	}
}
