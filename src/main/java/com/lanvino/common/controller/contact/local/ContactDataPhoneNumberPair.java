package com.lanvino.common.controller.contact.local;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * A contact together with one of its numbers (a search or recipient hit).
 */
public class ContactDataPhoneNumberPair {
	public final ContactData contactData;
	public final PhoneNumber phoneNumber;

	public ContactDataPhoneNumberPair(ContactData contactData, PhoneNumber phoneNumber) {
		this.contactData = contactData;
		this.phoneNumber = phoneNumber;
	}
}
