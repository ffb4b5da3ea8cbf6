/*
 * Converts visibility maps between GUI keys and key names, and marks groups hidden when every
 * element in them is hidden. hideEmptyGroups walks down from the given keys through isHidden.
 * isHidden finds a key's children by scanning the whole key map for keys whose group is that key.
 * As the recursion returns, it writes Hidden into the caller's map.
 */
package com.lanvino.common.controller.settings.branding;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VisibilitiesHelper {

	public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> visibilities) {
		Map<String, EGuiVisibility> map = new HashMap<String, EGuiVisibility>();
		// Entries with a null key are dropped. When two keys share a name, the entry iterated last
		// wins.
		for (Map.Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet())
			if (entry.getKey() != null)
				map.put(entry.getKey().getName(), entry.getValue());
		return map;
	}

	/**
	 * Names the key map does not know are left out.
	 */
	public static Map<IGuiKey, EGuiVisibility> toKeyMap(IGuiKeyMap keyMap, Map<String, EGuiVisibility> visibilities) {
		Map<IGuiKey, EGuiVisibility> map = new HashMap<IGuiKey, EGuiVisibility>();
		if (keyMap == null || visibilities == null)
			return map;
		for (Map.Entry<String, EGuiVisibility> entry : visibilities.entrySet()) {
			IGuiKey key = keyMap.getGuiKeyByName(entry.getKey());
			if (key != null)
				map.put(key, entry.getValue());
		}
		return map;
	}

	/**
	 * Hides, depth first, every group below the given keys whose elements are all hidden. A
	 * group with no elements is left as it is.
	 */
	public static void hideEmptyGroups(IGuiKeyMap keyMap, Collection<IGuiKey> keys, Map<IGuiKey, EGuiVisibility> visibilities) {
		for (IGuiKey key : keys)
			isHidden(keyMap, key, visibilities);
	}

	private static boolean isHidden(IGuiKeyMap keyMap, IGuiKey key, Map<IGuiKey, EGuiVisibility> visibilities) {
		// A key that is already Hidden returns at once, so the groups below it are neither visited
		// nor changed.
		if (visibilities.get(key) == EGuiVisibility.Hidden)
			return true;

		boolean hasChildren = false;
		boolean allHidden = true;
		for (IGuiKey child : keyMap.getGuiKeys()) {
			if (child.getGroup() == key) {
				hasChildren = true;
				// &= is used rather than && so that every child is still visited after a visible
				// one. For example, with child A visible and child B a group of hidden keys, B is
				// set Hidden and the parent is not.
				allHidden &= isHidden(keyMap, child, visibilities);
			}
		}

		if (hasChildren && allHidden) {
			visibilities.put(key, EGuiVisibility.Hidden);
			return true;
		}
		return false;
	}
}
