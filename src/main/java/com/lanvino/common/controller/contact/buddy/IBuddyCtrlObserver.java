/*
 * Observers of the buddy controller implement these callbacks: list refreshes, one presence change
 * (given as the Presence itself), and a filter change.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Buddy list events.
 */
public interface IBuddyCtrlObserver extends IRealCtrlObserver {

	void onBuddyListUpdated();

	void onBuddyPresenceChanged(Presence aPresence);

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aFilterType);
}
