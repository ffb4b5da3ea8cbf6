package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.util.ldap.LdapException;

public interface ILdapContactUICtrlEvents extends IUICtrlEvents {

	/**
	 * @return the directory entry under the raw key, or null when there is none
	 * @throws LdapException when the directory can't be read; its message is shown
	 */
	public LdapContactDataObject getContact(String rawKey) throws LdapException;
}
