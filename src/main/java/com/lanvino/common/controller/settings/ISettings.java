/*
 * Adds typed writes to ISettingsReader, with one set overload per value kind, so callers store
 * strings, numbers, enums, lists, maps, Variants or SettingValues under one key type.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Typed reads and writes of the settings keyed by T.
 */
public interface ISettings<T> extends ISettingsReader<T> {

	void set(T setting, String value);

	void set(T setting, Boolean value);

	void set(T setting, int value);

	void set(T setting, long value);

	void set(T setting, Variant value);

	<E extends Enum<?>> void set(T setting, E value);

	<E> void set(T setting, List<E> value);

	void set(T setting, SettingValue value);

	<K, V> void set(T setting, Map<K, V> value);
}
