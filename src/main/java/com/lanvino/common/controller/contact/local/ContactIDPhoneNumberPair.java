package com.lanvino.common.controller.contact.local;

/**
 * The id of a contact found by a number, with that number.
 */
public class ContactIDPhoneNumberPair {
	public final int contactId;
	public final String phoneNumber;

	public ContactIDPhoneNumberPair(int contactId, String phoneNumber) {
		this.contactId = contactId;
		this.phoneNumber = phoneNumber;
	}
}
