package com.lanvino.voip.ui.contacts.buddies;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.im.misc.ImVCardScreen;

/**
 * The vCard of the buddy set for display, opened from the contacts: the IM vCard screen in the
 * contact group.
 */
public class ViewVCardBuddy extends ImVCardScreen {

	public ViewVCardBuddy(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eViewVCard;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}
}
