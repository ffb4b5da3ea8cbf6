package com.lanvino.voip.ui.contacts.genband;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.contacts.all.ContactListScreen;

/**
 * The legacy contact list of a Genband build: the address-book contacts list.
 */
public class GBAllContactListScreen extends ContactListScreen {

	public GBAllContactListScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.GBAllContacts;
	}
}
