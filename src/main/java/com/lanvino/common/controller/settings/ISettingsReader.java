/*
 * Declares typed reads by key. The enum, list and map reads take reflection Types that name the
 * classes to convert to, and getSettingValue returns the stored value as a SettingValue.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Typed reads of the settings keyed by T (ESetting or EAccSetting).
 */
public interface ISettingsReader<T> {

	String getStr(T setting);

	int getInt(T setting);

	long getLong(T setting);

	float getFloat(T setting);

	boolean getBool(T setting);

	<E extends Enum<?>> E getEnum(T setting, Type clazz);

	<E> List<E> getList(T setting, Type clazz);

	<K, V> Map<K, V> getMap(T setting, Type keyClazz, Type valueClazz);

	SettingValue getSettingValue(T setting);
}
