package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.uicf.IUICtrlEvents;

import java.util.List;

/**
 * The contacts (friends and directory) of the Genband server as the screens see them.
 */
public interface IGenbandContactUICtrlEvents extends IUICtrlEvents {

	public void setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType filterType);

	/**
	 * @return the friend of the nickname on the account, or null
	 */
	public GenbandContactDataObject getContactByNickname(String nickname, String accountId);

	public List<GenbandContactDataObject> getContactByAddress(String address, String accountId);

	public List<GenbandContactDataObject> getContactByNumber(String number, String accountId);

	public boolean isFriendContact(String address, String accountId);

	/**
	 * @return the friends, whatever the search filter
	 */
	public List<GenbandContactDataObject> getFriendsIgnoreSearchList();
}
