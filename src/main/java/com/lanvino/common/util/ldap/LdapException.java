/*
 * Checked exception carrying no message or cause; failure is signalled by type alone.
 */
package com.lanvino.common.util.ldap;

public class LdapException extends Exception {
	private static final long serialVersionUID = -6170767292338686648L;

	public LdapException() {
		super();
	}
}
