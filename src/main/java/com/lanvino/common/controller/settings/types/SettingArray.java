package com.lanvino.common.controller.settings.types;

/**
 * A List, Map or account Container value. Its stored form has one string per element.
 */
public class SettingArray extends SimpleSettingValue {

	public SettingArray(SettingType type) {
		super(type);
	}

	@Override
	public String[] serialize() {
		return getType().formatElements(mValue);
	}

	@Override
	public void deserialize(String[] data) {
		mValue = getType().parseElements(data == null ? new String[0] : data);
	}

	/**
	 * The elements in their text form: list items, "key=value" map entries or "Name=value"
	 * account settings.
	 */
	public SimpleSettingValue[] getElements() {
		String[] texts = serialize();
		SimpleSettingValue[] elements = new SimpleSettingValue[texts.length];
		for (int i = 0; i < texts.length; i++) {
			elements[i] = new SimpleSettingValue(SettingType.Str());
			elements[i].assign(texts[i]);
		}
		return elements;
	}
}
