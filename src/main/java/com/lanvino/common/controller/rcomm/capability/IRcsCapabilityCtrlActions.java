package com.lanvino.common.controller.rcomm.capability;

import com.lanvino.common.controller.accounts.Account;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rich communication (RCS) capability queries of contacts and numbers.
 */
public interface IRcsCapabilityCtrlActions {

	Account getRcsAccount();

	boolean isRcsAccount(Account aAccount);

	boolean isContactRcsCapable(int aContactId, String aPhoneNumber);

	boolean checkRcsCapability(String aDestination, String aPhoneNumber, ERcsCapability aCapability);

	void removeContact(int aContactId);

	/** aPhonesWithContactIds maps each phone number to the ids of the contacts that hold it. */
	void synchronizeAllContacts(Map<String, ArrayList<Integer>> aPhonesWithContactIds);
}
