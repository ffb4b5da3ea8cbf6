package com.lanvino.common.controller.contact.genband;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts Genband contacts between the SOPI address book entries, the buddies of the buddy
 * controller, the contact screens' ContactFullInfo and GenbandContactDataObject. An address book
 * entry is identified by its nickname, which is the contact's name.
 */
public class GenbandContactDataConversion {

	public static Genbandsopi.AddressBookEntry getAddressBookEntry(GenbandContactDataObject aContact) {
		Genbandsopi.AddressBookEntry entry = new Genbandsopi.AddressBookEntry();
		entry.setEntryId(nonNull(aContact.getName()));
		entry.setNickname(nonNull(aContact.getName()));
		entry.setFirstName(nonNull(aContact.getFirstName()));
		entry.setLastName(nonNull(aContact.getLastName()));
		entry.setPrimaryContact(nonNull(aContact.getPrimaryContact()));
		entry.setBusinessPhone(nonNull(aContact.getBusinessPhoneNumber()));
		entry.setHomePhone(nonNull(aContact.getHomePhoneNumber()));
		entry.setMobilePhone(nonNull(aContact.getMobile()));
		entry.setEmailAddress(nonNull(aContact.getEmailAddress()));
		return entry;
	}

	/**
	 * Personal address book entries (aPab) become buddies (ePab); directory search results become
	 * directory entries (eGab).
	 */
	public static ArrayList<GenbandContactDataObject> getDataObjectList(List<Genbandsopi.AddressBookEntry> aEntries, String aAccountId, boolean aPab) {
		ArrayList<GenbandContactDataObject> list = new ArrayList<GenbandContactDataObject>();
		for (Genbandsopi.AddressBookEntry entry : aEntries) {
			GenbandContactDataObject contact = new GenbandContactDataObject();
			contact.setAccountId(aAccountId);
			contact.setType(aPab ? GenbandContactDataObject.ContactType.ePab : GenbandContactDataObject.ContactType.eGab);
			contact.setBuddy(aPab);
			contact.setName(TextUtils.isEmpty(entry.getNickname()) ? entry.getEntryId() : entry.getNickname());
			contact.setFirstName(nonNull(entry.getFirstName()));
			contact.setLastName(nonNull(entry.getLastName()));
			contact.setPrimaryContact(nonNull(entry.getPrimaryContact()));
			contact.setBusinessPhoneNumber(nonNull(entry.getBusinessPhone()));
			contact.setHomePhoneNumber(nonNull(entry.getHomePhone()));
			contact.setMobile(nonNull(entry.getMobilePhone()));
			contact.setEmailAddress(nonNull(entry.getEmailAddress()));
			list.add(contact);
		}
		return list;
	}

	/**
	 * A buddy of a SIP or XMPP account, named by its IM address.
	 */
	public static GenbandContactDataObject getDataObject(Buddy aBuddy) {
		GenbandContactDataObject contact = new GenbandContactDataObject();
		contact.setType(aBuddy.getBuddyType() == Buddy.EBuddyType.XMPP ? GenbandContactDataObject.ContactType.eXmpp
				: GenbandContactDataObject.ContactType.eSip);
		contact.setAccountId(aBuddy.getAccount());
		contact.setName(aBuddy.getImAddress());
		contact.setPrimaryContact(aBuddy.getImAddress());
		contact.setFirstName(nonNull(aBuddy.getFirstName()));
		contact.setLastName(nonNull(aBuddy.getLastName()));
		if (TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getLastName())) {
			contact.setFirstName(nonNull(aBuddy.getDisplayName()));
		}
		contact.setBuddy(true);
		contact.setPresence(aBuddy.getPresence());
		return contact;
	}

	/**
	 * The SIP buddy that stands for the contact in IM: its primary contact on its account.
	 */
	public static Buddy getSipBuddy(GenbandContactDataObject aContact) {
		SipBuddy buddy = new SipBuddy();
		fillBuddy(buddy, aContact);
		return buddy;
	}

	/**
	 * The roster buddy of the contact when the buddy controller has it, else one built from the
	 * contact.
	 */
	public static XmppBuddy getXmppBuddy(GenbandContactDataObject aContact) {
		if (!Controllers.isDestroyed() && Controllers.get().buddy != null) {
			Buddy known = Controllers.get().buddy.getBuddy(aContact.getPrimaryContact(), aContact.getAccountId());
			if (known instanceof XmppBuddy) {
				return (XmppBuddy) known;
			}
		}
		XmppBuddy buddy = new XmppBuddy();
		fillBuddy(buddy, aContact);
		return buddy;
	}

	/**
	 * The contact as the contact screens show it: a Genband friend (no address book id), keyed by
	 * its name, with its phone numbers, e-mail, primary contact as SIP address, presence and photo.
	 */
	public static ContactFullInfo getFriendsContactFullInfo(GenbandContactDataObject aContact) {
		ContactFullInfo info = new ContactFullInfo();
		info.setId(-1);
		info.setType(ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND);
		info.setRawKey(aContact.getName());
		info.setAccountId(aContact.getAccountId());
		info.setDisplayName(aContact.getDisplayName());
		info.setFirstName(aContact.getFirstName());
		info.setLastName(aContact.getLastName());
		info.setEmail(aContact.getEmailAddress());
		info.setSipAddress(aContact.getPrimaryContact());
		info.setPresence(aContact.getPresence());
		info.setBuddyContact(aContact.isBuddy());
		if (aContact.getLoadedPhotoBitmap() != null) {
			info.setPhoto(aContact.getLoadedPhotoBitmap());
			info.setHasPhoto(true);
		}
		addPhone(info, Phone.TYPE_HOME, aContact.getHomePhoneNumber());
		addPhone(info, Phone.TYPE_WORK, aContact.getBusinessPhoneNumber());
		addPhone(info, Phone.TYPE_MOBILE, aContact.getMobile());
		addPhone(info, Phone.TYPE_FAX_WORK, aContact.getFax());
		addPhone(info, Phone.TYPE_PAGER, aContact.getPager());
		return info;
	}

	private static void fillBuddy(Buddy aBuddy, GenbandContactDataObject aContact) {
		aBuddy.setImAddress(aContact.getPrimaryContact());
		aBuddy.setAccount(aContact.getAccountId());
		aBuddy.setDisplayName(aContact.getDisplayName());
		aBuddy.setPresence(aContact.getPresence() == null ? null : new Presence(aContact.getPresence()));
	}

	private static void addPhone(ContactFullInfo aInfo, int aSubType, String aNumber) {
		if (!TextUtils.isEmpty(aNumber)) {
			aInfo.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, aSubType, aNumber, false, null, null));
		}
	}

	private static String nonNull(String aValue) {
		return aValue == null ? "" : aValue;
	}
}
