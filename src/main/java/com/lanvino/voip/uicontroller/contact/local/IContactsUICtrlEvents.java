package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;

import java.util.ArrayList;

/**
 * The local (device) contacts as the screens see them.
 */
public interface IContactsUICtrlEvents extends IUICtrlEvents {

	public ContactFullInfo getFullContactData(int contactId);

	/**
	 * @return the contact that has the number, or null
	 */
	public ContactData getContactByNumber(String number);

	/**
	 * @return the id of the contact that has the number, or -1
	 */
	public int getContactIdByNumber(String number);

	public String getDisplayName(int contactId);

	public boolean isNumberExistingInContacts(String number);

	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact);

	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId);

	/**
	 * @return whether the contact was deleted
	 */
	public boolean deleteContact(int contactId);

	public void saveFavorite(ContactFullInfo contact);

	/**
	 * The contact that the contact view and edit screens show next, and how the edit screen
	 * treats it.
	 */
	public void setContactForScreens(ContactFullInfo contact);

	public ContactFullInfo getContactForScreens();

	public void setContactType(ContactEditScreen.ContactEditScreenType type);

	/**
	 * @return the type set by setContactType, which the edit screen uses when its key gives none
	 */
	public ContactEditScreen.ContactEditScreenType getContactType();

	/**
	 * Whether back on the contact view goes to the call screen, as it does when it was opened from
	 * a call.
	 */
	public void setGoToCallScreenOnBack(boolean goToCallScreen);

	public boolean isGoToCallScreenOnBack();

	/**
	 * @return the presence of the contact at the position of the contacts list, or null
	 */
	public Presence getPresence(int position);

	public void resortList();

	public boolean isContactRcsCapable(int contactId);

	public boolean checkRcsCapability(String address, ERcsCapability capability);
}
