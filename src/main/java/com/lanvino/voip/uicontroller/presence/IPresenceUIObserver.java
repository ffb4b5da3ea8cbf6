/*
 * Callbacks for presence screens: a remote contact's presence changed, the user's own presence was
 * updated, or the buddy request counts moved.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPresenceUIObserver extends IUICtrlObserver {

	/**
	 * The contact is identified by the account id it belongs to together with its address.
	 */
	public void onRemoteEndPresenceChanged(String accountId, String address, EPresenceStatus status, String note);

	/**
	 * Gets the user's own new presence.
	 */
	public void onPresenceUpdate(Presence presence);

	public void onBuddyRequestNumberChanged(int newRequestsCount, int allRequestsCount);
}
