/*
 * A Bool setting value whose getValue unboxes the held Boolean.
 */
package com.lanvino.common.controller.settings.types;

public class SettingBoolean extends SimpleSettingValue {

	public SettingBoolean() {
		super(SettingType.Bool());
	}

	public boolean getValue() {
		return (Boolean) mValue;
	}
}
