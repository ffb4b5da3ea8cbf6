package com.lanvino.voip.ui.contacts.directory;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreenImpl;

/**
 * An LDAP directory entry (the contact set for the screens) on the contact details screen, which
 * shows no presence for it and offers to add it to the address book.
 */
public class LdapContactsViewScreen extends ContactDetailsScreenImpl {

	public LdapContactsViewScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eViewLdapContact;
	}
}
