/*
 * Three LDAP search scopes: Base, OneLevel and Subtree.
 */
package com.lanvino.common.controller.settings.branding;

public enum ELdapSearchScope {
	Base,
	OneLevel,
	Subtree
}
