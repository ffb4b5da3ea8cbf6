/*
 * Callbacks observers receive: a titled message to show, plus directory list, friends list and
 * friends' presence updates.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IGenbandContactCtrlObserver extends IRealCtrlObserver {
	void onDisplayMessage(String title, String message);

	void onDirectoryContactListUpdated();

	void onFriendsContactListUpdated();

	void onFriendsContactListPresenceChanged();
}
