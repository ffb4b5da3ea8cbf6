/*
 * These are the callbacks for presence listeners; each method reports one kind of change.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Own and remote presence events, and buddy request counts.
 */
public interface IPresenceCtrlObserver extends IRealCtrlObserver {

	void onPresenceUpdate(Presence aPresence);

	/**
	 * aAccountId and aRemoteAddress form the pair that Presence.isPresenceEqual matches.
	 */
	void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aStatus, String aNote);

	void onSubscriptionRequest();

	void onBuddyRequestNumberChanged(int aNewRequests, int aAllRequests);
}
