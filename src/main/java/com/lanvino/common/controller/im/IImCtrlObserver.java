/*
 * Callbacks an IM controller delivers to observers about session list changes, typing, reads and
 * deletions, and unread message and session counts per session type. They also cover the message
 * lifecycle from queued through delivered, displayed or failed, sync loading completion and MUC
 * room activation.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IImCtrlObserver extends IRealCtrlObserver {
	
	void onImSessionListChanged();
	void onUserTyping(ImSession is);

	void onImSessionRead(ImSession is, int unreadNotificationNo); 
	void onImSessionDeleted(ImSession is);
	void onUnreadMessageNumberUpdated(int unreadMessages, int unreadSessions, ImSession.ESessionType sessionType, boolean refreshListsOnly);
	void onMessageReceived(InstantMessage msg);
	void onMessageRead(InstantMessage msg);
	void onMessageDeleted(InstantMessage im);
	void onMessageDeliveryFailed(InstantMessage msg);
	void onMessageQueued(InstantMessage msg);
	void OnRemoteMessageDisplayed(InstantMessage msg);
	void OnMessageDelivered(InstantMessage msg);
	void onImSyncLoadingComplete();
	void onMUCRoomActivated(ImSession session);

}
