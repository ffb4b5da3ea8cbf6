/*
 * Buddy UI callbacks relayed by BuddyUICtrl: buddy filter and contact filter changes, and buddy
 * list updates.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBuddyUICtrlObserver extends IUICtrlObserver {

	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType);

	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType filterType);

	public void onBuddyListUpdated();
}
