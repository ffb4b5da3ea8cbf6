package com.lanvino.common.controller.settings.branding;

public enum EAccountType {
	Sip,
	Xmpp;

	/**
	 * Throws IllegalArgumentException (or NullPointerException for null) when no constant has the
	 * name.
	 */
	public static EAccountType valueOfIgnoreCase(String name) {
		for (EAccountType type : values())
			if (type.name().equalsIgnoreCase(name.trim()))
				return type;
		throw new IllegalArgumentException("No account type " + name);
	}
}
