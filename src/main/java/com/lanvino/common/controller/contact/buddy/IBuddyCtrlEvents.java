/*
 * Declares what the buddy controller offers the UI on top of data-provider access to list items.
 * This covers an all/online/requests filter and buddy lookup by IM session, by address, by address
 * plus account, or by phone number. It also covers adding, renaming and removing buddies,
 * answering subscription requests, converting an XMPP buddy to a contact record, and RCS
 * capability checks.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.IDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;

import java.util.ArrayList;

public interface IBuddyCtrlEvents extends IDataProvider<IBuddyListItem> {
	public enum EBuddyFilterType {
		ALL,
		ONLINE, 
		REQUESTS
	};

	public void setBuddyFilterType(EBuddyFilterType buddyFilterType);
	public EBuddyFilterType getBuddyFilterType();

	public boolean isBuddyLoadingInProgress();
	
	public int getNumberOfContactsWithPresence();

	public Buddy getBuddy(ImSession session);

	public Buddy getBuddy(String imAddr);

	/**
	 * Same lookup as the address-only overload, but also takes the account ID.
	 */
	public Buddy getBuddy(String imAddr, String accId);

	/**
	 * Returns a single XMPP buddy for the phone number; the next method returns every match.
	 */
	public XmppBuddy getXmppBuddyByPhoneNumber(String phoneNumber);
	
	public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String phoneNumber);
	
	public ArrayList<Buddy> getListOfBuddies();

	public ArrayList<Buddy> getListOfOnlineBuddies();

	public void removeBuddy(String uri, String accountNickname, boolean removeContact);

	public boolean addNewBuddyWithName(String firstName, String lastName, int groupId, String imAddr, String accId, EAccountType createdFrom);

	/**
	 * Differs from the previous overload only by the extra displayName argument.
	 */
	public boolean addNewBuddyWithName(String firstName, String lastName, int groupId, String imAddr, String displayName, String accId, EAccountType createdFrom);

	public void editBuddyName(String uri, String firstName, String lastName);
	
	public boolean acknowledgeSubscriptionRequest(BuddyRequest request, IBuddyRequest.EXmppResponseType ackType);

	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy b);

	boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability);

	boolean isBuddyRcsCapable(Buddy buddy);
}
