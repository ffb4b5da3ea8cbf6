package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

/**
 * Told the contact picked in ContactsAddToExisting, with the number the dialog was opened for.
 */
public interface IContactsAddToExistingCallback {

	public void onExistingContactSelected(ContactFullInfo contact, String number);
}
