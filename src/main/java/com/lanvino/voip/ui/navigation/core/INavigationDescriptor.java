package com.lanvino.voip.ui.navigation.core;

import android.graphics.drawable.Drawable;

/**
 * What the navigation control shows for one tab.
 */
public interface INavigationDescriptor {

	/**
	 * @return the tab's icon, with its look while selected
	 */
	public Drawable getIcon();

	/**
	 * @return the notification text (such as an unread count), or null for none
	 */
	public String getNotification();

	public boolean isVisible();
}
