package com.lanvino.common.controller.contact.local.provider;

import android.text.TextUtils;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/**
 * One row of the contact list index: the contact's display name, filed under its first letter.
 */
public class ContactListItem implements IndexedItem {

	private final String mDisplayName;

	public ContactListItem(String displayName) {
		mDisplayName = displayName;
	}

	@Override
	public char getIndexLetter() {
		// A blank name gives ' '; letters are upper-cased, digits and symbols are kept as they are.
		char firstLetter = ' ';
		if (!TextUtils.isEmpty(mDisplayName) && !mDisplayName.trim().isEmpty()) {
			firstLetter = mDisplayName.trim().charAt(0);
		}
		return Character.isLetter(firstLetter) ? Character.toUpperCase(firstLetter) : firstLetter;
	}
}
