package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Stores settings per user. Writes are kept until flush.
 */
public interface ISettingsPersister {

	String getUser();

	void setUser(String user);

	boolean userExists(String user);

	boolean isPersisted(ESetting setting);

	ArrayList<String> readRaw(ESetting setting);

	void writeRaw(ESetting setting, String[] data);

	/**
	 * Null when nothing is stored for the setting.
	 */
	SettingValue readSettingValue(ESetting setting);

	/**
	 * A null value removes the stored one.
	 */
	void writeSettingValue(ESetting setting, SettingValue value);

	void flush();
}
