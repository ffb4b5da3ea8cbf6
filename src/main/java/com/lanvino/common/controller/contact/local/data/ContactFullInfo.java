package com.lanvino.common.controller.contact.local.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.presence.Presence;

import java.util.ArrayList;

/**
 * Everything a contact screen shows of one contact: the contact data, where it comes from, its
 * softphone numbers, extension, domain and account, and its presence. A contact of the address
 * book gets its softphones, extension, domain and account from ContactsDB.
 */
public class ContactFullInfo extends ContactData {

	/** Where a contact comes from. */
	public enum ContactFullInfoType {
		LOCAL,
		LDAP,
		GENBAND_DIRECTORY,
		GENBAND_FRIEND
	}

	private ContactFullInfoType mType = ContactFullInfoType.LOCAL;
	private ArrayList<PhoneNumber> mSoftphones = new ArrayList<PhoneNumber>();
	private String mExtension;
	private String mDomain;
	private String mAccountId;
	private String mRawKey;
	private Presence mPresence;
	private boolean mBuddyContact;

	public ContactFullInfo() {
	}

	/** The full info of an address-book contact; a null contact gives an empty one. */
	public ContactFullInfo(ContactData contact) {
		super(contact);
		if (contact != null && getId() >= 0) {
			ContactsDB db = ContactsDB.get();
			for (ContactDataPhoneNumberPair pair : db.getAllSoftphonesForUser(getId()))
				mSoftphones.add(pair.phoneNumber);
			mExtension = db.getExtensionForUser(getId());
			mDomain = db.getDomainForUser(getId());
			mAccountId = db.getAccountForUser(getId());
		}
	}

	public ContactFullInfoType getType() {
		return mType;
	}

	public void setType(ContactFullInfoType type) {
		mType = type;
	}

	public ArrayList<PhoneNumber> getSoftphones() {
		return mSoftphones;
	}

	public int getPhoneCount() {
		return getPhones().size();
	}

	public int getSoftphonesCount() {
		return mSoftphones.size();
	}

	/** Whether one of the phones is marked as the contact's primary number. */
	public boolean containsPrimaryNumber() {
		return getPrimaryNumber() != null;
	}

	/** The number of the first phone marked primary, or null. */
	public String getPrimaryNumber() {
		for (PhoneNumber phone : getPhones())
			if (phone.isPrimary())
				return phone.getNumber();
		return null;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	/** "extension@domain", the extension alone without a domain, or null without an extension. */
	public String getExtensionWithDomain() {
		if (TextUtils.isEmpty(mExtension))
			return null;
		return TextUtils.isEmpty(mDomain) ? mExtension : mExtension + "@" + mDomain;
	}

	/** Nickname of the account the contact's extension or entry belongs to. */
	public String getAccountId() {
		return mAccountId;
	}

	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}

	/** Key of the entry in its directory (LDAP or Genband) the contact was made from. */
	public String getRawKey() {
		return mRawKey;
	}

	public void setRawKey(String rawKey) {
		mRawKey = rawKey;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence presence) {
		mPresence = presence;
	}

	public void setBuddyContact(boolean buddyContact) {
		mBuddyContact = buddyContact;
	}

	/**
	 * The name a contact screen shows: the display name, else first and last name, else the
	 * extension, else the first number.
	 */
	public String getDisplayNameForUI() {
		if (!TextUtils.isEmpty(getDisplayName()))
			return getDisplayName();
		String name = ((getFirstName() == null ? "" : getFirstName()) + " " + (getLastName() == null ? "" : getLastName())).trim();
		if (!TextUtils.isEmpty(name))
			return name;
		if (!TextUtils.isEmpty(getExtensionWithDomain()))
			return getExtensionWithDomain();
		return getPhones().isEmpty() ? "" : getPhones().get(0).getNumber();
	}

	/** The photo kept in the contacts controller's list cache, or null. */
	public Bitmap getCachedPhoto() {
		return ContactsController_new.getCachedPhoto(getId());
	}

	/** The provider's full-size photo of an address-book contact, else the photo. */
	public Bitmap getLargePhoto() {
		if (getHasPhoto() && getId() >= 0) {
			Bitmap large = ContactsController_new.loadLargePictureForContactId(getId());
			if (large != null)
				return large;
		}
		return getPhoto();
	}
}
