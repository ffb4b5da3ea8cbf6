package com.lanvino.common.controller.settings.branding;

/**
 * A GUI element whose visibility the branding and provisioning control.
 */
public interface IGuiKey {

	String getName();

	EGuiKeyType getType();

	/**
	 * The ESetting or EAccSetting the element edits, or null.
	 */
	Object getTag();

	/**
	 * The key of the element's preference, or null when it is no preference.
	 */
	String getPrefName();

	/**
	 * The group key that holds this element, or null for a root.
	 */
	IGuiKey getGroup();
}
