package com.lanvino.common.controller.settings.branding;

import java.util.Collection;

/**
 * All GUI keys of the app. The lookups return null for an unknown key.
 */
public interface IGuiKeyMap {

	IGuiKey getGuiKey(int keyResId);

	IGuiKey getGuiKeyByName(String name);

	IGuiKey getGuiKeyByPrefName(String prefName);

	Collection<IGuiKey> getGuiKeys();

	IGuiKey[] getGuiKeysByType(EGuiKeyType type);

	/**
	 * The global keys that have no group.
	 */
	Collection<IGuiKey> getGlobalRoots();
}
