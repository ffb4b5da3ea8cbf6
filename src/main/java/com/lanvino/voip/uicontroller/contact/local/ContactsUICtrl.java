/*
 * Fronts the contacts controller for the contact screens. Lookups and deletes are forwarded,
 * favourites are written to the contacts database and then reported to the controller, and the
 * list changed and contact deleted events are relayed to the UI observers. It also holds the state
 * handed from one screen to the next: the contact shown, the edit screen type and whether back
 * leads to the call screen. getPresence joins the displayed contacts with the buddy list. The
 * controller is observed from the constructor to onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The local (device) contacts as the screens see them: forwards to the contacts controller,
 * relays its list events to the UI observers, and keeps the contact that the view and edit
 * screens show next.
 */
public class ContactsUICtrl extends SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, Void>
		implements IContactsCtrlObserver, IUIBaseType.Contacts, IContactsUICtrlEvents {

	private static final String TAG = ContactsUICtrl.class.getSimpleName();

	private IController mCtrl;
	private IContactsCtrlEvents mContactsCtrl;
	private ContactFullInfo mContactForScreens;
	private ContactEditScreen.ContactEditScreenType mContactType;
	private boolean mGoToCallScreenOnBack;

	/**
	 * @param accountType the name of the account type whose contacts these are
	 */
	public ContactsUICtrl(IController ctrl, String accountType) {
		// The account type is only logged; nothing else in this class uses it.
		Log.d(TAG, "ContactsUICtrl for " + accountType);
		mCtrl = ctrl;
		mContactsCtrl = (IContactsCtrlEvents) mCtrl.getContactsCtrl().getEvents();
		mCtrl.getContactsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IContactsUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getContactsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public ContactFullInfo getFullContactData(int contactId) {
		ContactData contact = mContactsCtrl.getContactById(contactId);
		// Null when the id is unknown; otherwise a new ContactFullInfo is built from the contact
		// on each call.
		return contact == null ? null : new ContactFullInfo(contact);
	}

	@Override
	public ContactData getContactByNumber(String number) {
		return mContactsCtrl.getContactByNumber(number);
	}

	@Override
	public int getContactIdByNumber(String number) {
		return mContactsCtrl.getContactID(number);
	}

	@Override
	public String getDisplayName(int contactId) {
		return mContactsCtrl.getContactNameById(contactId);
	}

	@Override
	public boolean isNumberExistingInContacts(String number) {
		// -1 is the controller's answer for a number that belongs to no contact.
		return mContactsCtrl.getContactID(number) != -1;
	}

	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact) {
		return mContactsCtrl.getDefaultPhoneNumberForContact(contact);
	}

	@Override
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId) {
		return mContactsCtrl.getPhoneNumbersForContact(contactId);
	}

	/**
	 * The contacts controller answers 0 when nothing was deleted.
	 */
	@Override
	public boolean deleteContact(int contactId) {
		// Any other value, negative ones included, counts as deleted.
		return mContactsCtrl.deleteContactById(contactId) != 0;
	}

	@Override
	public void saveFavorite(ContactFullInfo contact) {
		// The old row is always removed, and a new one is inserted only for a favourite, so
		// turning the flag off leaves the contact without a favourite row. The contacts controller
		// is told afterwards.
		ContactsDB.get().deleteFavouriteForUser(contact.getId());
		if (contact.getFavourite())
			ContactsDB.get().insertFavourite(contact.getId(), true);
		mContactsCtrl.updateFavourites(contact.getId(), contact.getFavourite());
	}

	@Override
	public void setContactForScreens(ContactFullInfo contact) {
		// Kept until replaced; null until the first call.
		mContactForScreens = contact;
	}

	@Override
	public ContactFullInfo getContactForScreens() {
		return mContactForScreens;
	}

	@Override
	public void setContactType(ContactEditScreen.ContactEditScreenType type) {
		mContactType = type;
	}

	@Override
	public ContactEditScreen.ContactEditScreenType getContactType() {
		return mContactType;
	}

	@Override
	public void setGoToCallScreenOnBack(boolean goToCallScreen) {
		// Read back by isGoToCallScreenOnBack; false until set.
		mGoToCallScreenOnBack = goToCallScreen;
	}

	@Override
	public boolean isGoToCallScreenOnBack() {
		return mGoToCallScreenOnBack;
	}

	/**
	 * The presence of the SIP buddy made from the contact shown at the position.
	 */
	@Override
	public Presence getPresence(int position) {
		Collection<? extends ContactData> contacts = mContactsCtrl.getContactsToDisplay();
		// Returns null when there is no list or the position is out of range, for example position
		// 5 of a five-contact list.
		if (contacts == null || position < 0 || position >= contacts.size())
			return null;

		// The collection is copied to a list so it can be indexed in its iteration order. The
		// position must follow the same order as the screen's list.
		int contactId = new ArrayList<ContactData>(contacts).get(position).getId();
		// Scans every buddy and returns the presence of the first SipBuddy whose contact id
		// matches. Other kinds of buddy are skipped, and no match gives null.
		for (Buddy buddy : ((IBuddyCtrlEvents) mCtrl.getBuddyCtrl().getEvents()).getListOfBuddies())
			if (buddy instanceof SipBuddy && ((SipBuddy) buddy).getContactId() == contactId)
				return buddy.getPresence();
		return null;
	}

	@Override
	public void resortList() {
		mContactsCtrl.resortList();
	}

	@Override
	public boolean isContactRcsCapable(int contactId) {
		return mContactsCtrl.isContactRcsCapable(contactId);
	}

	@Override
	public boolean checkRcsCapability(String address, ERcsCapability capability) {
		return mContactsCtrl.checkRcsCapability(address, capability);
	}

	@Override
	public void onContactListChanged() {
		// The event carries no data; each observer is only told that the list changed.
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
			@Override
			public void execute(IContactsUICtrlObserver observer) {
				observer.onContactListChanged();
			}
		});
	}

	/**
	 * Phone number list updates are not relayed.
	 */
	@Override
	public void onPhoneNumberListUpdated() {
	}

	@Override
	public void onContactDeleted() {
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
			@Override
			public void execute(IContactsUICtrlObserver observer) {
				observer.onContactDeleted();
			}
		});
	}
}
