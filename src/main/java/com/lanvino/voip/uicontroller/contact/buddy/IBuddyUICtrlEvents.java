package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;

import java.util.ArrayList;

public interface IBuddyUICtrlEvents extends IUICtrlEvents {

	/**
	 * What the contacts list shows.
	 */
	public static enum EContactFilterType {
		eContacts,
		eBuddies,
		eLdap
	}

	public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType filterType);

	public void setContactFilterType(EContactFilterType filterType);

	/**
	 * @return the buddy of the session's remote party, or null
	 */
	public Buddy getBuddy(ImSession session);

	/**
	 * @param accountId the account's nickname, or null for any account
	 * @return the buddy of the IM address, or null
	 */
	public Buddy getBuddy(String imAddress, String accountId);

	/**
	 * @return a copy of the list of all buddies, which the caller may change
	 */
	public ArrayList<Buddy> getListOfBuddies();

	/**
	 * The buddy that the vCard and buddy screens show next.
	 */
	public void setBuddyForDisplay(Buddy buddy);

	public Buddy getBuddyForDisplay();

	public boolean addNewBuddyWithName(String accountId, String imAddress, int contactId, String fullName, String note, EAccountType createdFrom);

	public void removeBuddy(String accountId, String imAddress);

	/**
	 * Removes the buddy of the IM address from the account it is on.
	 */
	public void removeBuddy(String imAddress);

	public boolean isBuddyRcsCapable(SipBuddy buddy);

	public boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability);
}
