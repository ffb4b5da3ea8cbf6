package com.lanvino.common.controller.contact.buddy;

/**
 * A buddy from the roster of an XMPP account. Its first and last names come from its vCard.
 */
public class XmppBuddy extends Buddy {
	private VCard mVCard;

	public VCard getVCard() {
		return mVCard;
	}

	/**
	 * Keeps the fetched vCard and takes the given and family names from it, so the buddy sorts by
	 * them.
	 */
	public void setVCard(VCard vCard) {
		mVCard = vCard;
		if (vCard != null) {
			setFirstName(vCard.getGivenName());
			setLastName(vCard.getFamilyName());
		}
	}

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.XMPP;
	}
}
