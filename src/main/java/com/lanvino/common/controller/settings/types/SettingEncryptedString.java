package com.lanvino.common.controller.settings.types;

/**
 * A string that is held plain in memory and is encrypted in its stored text form. assign takes
 * the plain text; deserializeSimple takes the encrypted form.
 */
public class SettingEncryptedString extends SimpleSettingValue {

	public SettingEncryptedString() {
		super(SettingType.EncryptedStr());
	}

	@Override
	public String serializeSimple() {
		String plain = (String) mValue;
		return plain.length() == 0 ? "" : SettingsStringEncoder.encrypt(plain);
	}

	@Override
	public void deserializeSimple(String data) {
		mValue = data == null || data.length() == 0 ? "" : SettingsStringEncoder.decrypt(data);
	}

	/**
	 * The plain text is never printed.
	 */
	@Override
	public String toString() {
		return serializeSimple();
	}
}
