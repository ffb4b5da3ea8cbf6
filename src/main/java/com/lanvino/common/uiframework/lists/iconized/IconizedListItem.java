package com.lanvino.common.uiframework.lists.iconized;

/**
 * A row of an {@link IconizedListAdapter}: a name and the drawable resource of its icon.
 */
public class IconizedListItem {

	public String name;
	public int icon;

	public IconizedListItem(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}
}
