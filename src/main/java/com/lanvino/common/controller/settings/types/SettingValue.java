package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;

/**
 * A typed setting value. It is assigned from any object that converts to its type, read through
 * convert, and stored as an array of strings (serialize / deserialize).
 */
public abstract class SettingValue implements Cloneable {

	public abstract SettingType getType();

	/**
	 * Converts and stores the value. A value that does not fit the type throws
	 * IllegalArgumentException and leaves the stored value unchanged.
	 */
	public abstract void assign(Object value);

	/**
	 * Returns the value as the requested type (see SettingType.convertTo), or defValue when it
	 * does not convert. Without types, a copy of the value in its own type is returned.
	 */
	public abstract Object convert(Object defValue, Type... types);

	public abstract String[] serialize();

	public abstract void deserialize(String[] data);

	@Override
	public SettingValue clone() {
		try {
			return (SettingValue) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
