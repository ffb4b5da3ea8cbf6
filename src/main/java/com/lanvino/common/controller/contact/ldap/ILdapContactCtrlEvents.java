/*
 * Declares what callers may ask of the directory contact controller: lookups by key or index into
 * the current search results, starting a search, reading a one-time error message and checking
 * search state.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uireusable.IDataProvider;
import com.lanvino.common.util.ldap.LdapException;

public interface ILdapContactCtrlEvents extends IDataProvider<LdapContactDataObject> {

	LdapContactDataObject getContact(String key) throws LdapException;
	int getDirectoryListSize() throws LdapException;
	LdapContactDataObject getDirectoryContactItem(int index) throws LdapException;
	void setDirectorySearchString(String searchString);
	
	
	String getAndEraseErrorMessage();
	boolean isLdapSearchInProgress();
}
