package com.lanvino.common.controller.contact.discovery;

/**
 * Contact discovery queries.
 */
public interface IContactDiscoveryCtrlActions {

	/** The discovered number of the contact, or null when none was found. */
	ContactDiscoverySyncThread.Number getDiscoveryNumber(int aContactId);
}
