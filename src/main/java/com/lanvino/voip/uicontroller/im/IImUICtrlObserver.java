/*
 * Callbacks that the IM UI controller uses to pass IM events, account changes and its own shutdown
 * on to screens; ImUICtrl calls each of them from the matching controller or account event.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IImUICtrlObserver extends IUICtrlObserver {

	public void onImSessionListChanged();

	public void onUserTyping(ImSession session);

	public void onMessageReceived(InstantMessage message);

	public void onMessageQueued(InstantMessage message);

	public void onMessageDeliveryFailed(InstantMessage message);

	public void onMUCRoomActivated(ImSession session);

	/**
	 * Receives the IM controller's overall unread count, not the per-type count the status bar
	 * gets.
	 */
	public void onUnreadMessageNumberUpdated(int totalNumberOfUnreadMessages);

	public void onImSyncLoadingComplete();

	/**
	 * An account was added or deleted, or its IM settings changed.
	 */
	public void onAccountChangedDeletedOrAdded();

	/**
	 * Comes last in shutdown, after the UI controller has detached from its sources.
	 */
	public void onImUIShutdown();
}
