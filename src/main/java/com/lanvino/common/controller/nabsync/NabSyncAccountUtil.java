package com.lanvino.common.controller.nabsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Finds the account that the device keeps its own (phone-local) contacts under, for the network
 * address book sync.
 */
public class NabSyncAccountUtil {

	/** Account types under which device makers keep the phone's local contacts. */
	private static final List<String> DEVICE_CONTACT_ACCOUNT_TYPES = Arrays.asList(
			"vnd.sec.contact.phone",
			"com.htc.android.pcsc",
			"com.sonyericsson.localcontacts");

	/** A contacts account: its name and type. */
	public static class ContactAccount {
		public String name;
		public String type;
	}

	/** The device's own contacts account, or null when the device has none. */
	public static ContactAccount getContactAccountForDevice(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (DEVICE_CONTACT_ACCOUNT_TYPES.contains(account.type)) {
				ContactAccount contactAccount = new ContactAccount();
				contactAccount.name = account.name;
				contactAccount.type = account.type;
				return contactAccount;
			}
		}
		return null;
	}
}
