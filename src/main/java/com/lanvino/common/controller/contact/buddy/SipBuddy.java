package com.lanvino.common.controller.contact.buddy;

/**
 * A SIP buddy: a local contact (by its id) whose softphone address is watched for presence.
 */
public class SipBuddy extends Buddy {
	private int mContactId = -1;

	public void setContactId(int contactId) {
		mContactId = contactId;
	}

	public int getContactId() {
		return mContactId;
	}

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.SIP;
	}
}
