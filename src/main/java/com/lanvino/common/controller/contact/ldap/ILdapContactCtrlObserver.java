/*
 * Declares the callback the controller invokes after the directory contact list is replaced or
 * cleared.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILdapContactCtrlObserver extends IRealCtrlObserver {
	void onDirectoryContactListUpdated();
}
