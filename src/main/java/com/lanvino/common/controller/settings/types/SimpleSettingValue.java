/*
 * Holds one converted value for a SettingType and leaves conversion, text form, the empty value
 * and copying to that type. The value starts as the type's empty value. It is then replaced by
 * assign or by parsing a single stored string.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;

/**
 * A setting value held as one Java object of its type (Boolean, Integer, Long, Float, String,
 * Variant, an enum constant, a List or a Map). Its text form is a single string.
 */
public class SimpleSettingValue extends SettingValue {

	private final SettingType mType;
	protected Object mValue;

	public SimpleSettingValue(SettingType type) {
		mType = type;
		mValue = type.getEmptyValue();
	}

	@Override
	public SettingType getType() {
		return mType;
	}

	@Override
	public void assign(Object value) {
		mValue = mType.toValue(value);
	}

	@Override
	public Object convert(Object defValue, Type... types) {
		try {
			// Any RuntimeException from the conversion, including one for a type the value cannot
			// take, yields defValue instead.
			return SettingType.convertTo(mValue, types, 0);
		} catch (RuntimeException e) {
			return defValue;
		}
	}

	public String serializeSimple() {
		return mType.format(mValue);
	}

	public void deserializeSimple(String data) {
		mValue = mType.parse(data);
	}

	@Override
	public String[] serialize() {
		return new String[]{serializeSimple()};
	}

	@Override
	public void deserialize(String[] data) {
		// A null or empty array resets to the empty value; otherwise only the first string is
		// parsed and any others are ignored.
		if (data == null || data.length == 0)
			mValue = mType.getEmptyValue();
		else
			deserializeSimple(data[0]);
	}

	@Override
	public SimpleSettingValue clone() {
		SimpleSettingValue clone = (SimpleSettingValue) super.clone();
		// super.clone copies the fields shallowly, so the value is then replaced with
		// SettingType.copy of it.
		clone.mValue = SettingType.copy(mValue);
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleSettingValue) || !mType.equals(((SimpleSettingValue) o).mType))
			return false;
		Object other = ((SimpleSettingValue) o).mValue;
		return mValue == null ? other == null : mValue.equals(other);
	}

	@Override
	public int hashCode() {
		return mValue == null ? 0 : mValue.hashCode();
	}

	@Override
	public String toString() {
		return mType.format(mValue);
	}
}
