package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Routes each setting to the persister of its group. Every group uses DefaultPersister, the
 * app's SharedPreferences store, so flush flushes that one.
 */
public class SettingsPersister {

	public static final ISettingsPersister DefaultPersister = new SharedPreferencesSettingsPersister("settings", "");

	public static boolean isPersisted(ESetting setting) {
		return setting.getPersister().isPersisted(setting);
	}

	public static ArrayList<String> readRaw(ESetting setting) {
		return setting.getPersister().readRaw(setting);
	}

	public static void writeRaw(ESetting setting, String[] data) {
		setting.getPersister().writeRaw(setting, data);
	}

	public static void writeSettingValue(ESetting setting, SettingValue value) {
		setting.getPersister().writeSettingValue(setting, value);
	}

	public static void flush() {
		DefaultPersister.flush();
	}
}
