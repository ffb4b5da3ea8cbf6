/*
 * Callbacks for observers of device contacts: list changes, phone number list refreshes and
 * contact deletions.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Device contact list events.
 */
public interface IContactsCtrlObserver extends IRealCtrlObserver {

	void onContactListChanged();

	void onPhoneNumberListUpdated();

	void onContactDeleted();
}
