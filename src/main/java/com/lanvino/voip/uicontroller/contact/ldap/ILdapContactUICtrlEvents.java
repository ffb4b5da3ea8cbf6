package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface ILdapContactUICtrlEvents extends IUICtrlEvents {

	/**
	 * @return the directory entry under the raw key, or null when there is none
	 */
	public LdapContactDataObject getContact(String rawKey);
}
