package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;

/**
 * The user's own presence and the buddy requests waiting for an answer.
 */
public interface IPresenceUIActions extends IUICtrlEvents {

	public static enum EPresenceUIState implements IUIStateEnum { }

	public Presence getPresence();

	public void updatePresence(Presence presence);

	public void savePresenceToSettings(Presence presence);

	public boolean isPresenceChanged();

	public List<BuddyRequest> getBuddyRequestsList();

	public int getBuddyRequestsCount();

	/**
	 * @return the number of requests the user has not seen yet
	 */
	public int getNewRequestsCount();

	public void setAllBuddyRequestsSeen();

	public void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType type);

	public void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType type);

	public void acceptAllBuddyRequests();

	public void declineAllBuddyRequests();
}
