/*
 * Records one change to the account list for observers. Callers fill the three lists through the
 * getters, and AccountsCtrl sends no notification when all three stay empty.
 */
package com.lanvino.common.controller.accounts;

import java.util.ArrayList;
import java.util.List;

/**
 * What changed in the account list: the accounts added, removed and changed.
 */
public class AccountsChangeInfo {

	private final List<Account> mAddedAccounts = new ArrayList<Account>();
	private final List<Account> mRemovedAccounts = new ArrayList<Account>();
	private final List<Account> mChangedAccounts = new ArrayList<Account>();

	/**
	 * Returns the live list rather than a copy, so adding to it is how an account gets recorded.
	 */
	public List<Account> getAddedAccounts() {
		return mAddedAccounts;
	}

	public List<Account> getRemovedAccounts() {
		return mRemovedAccounts;
	}

	public List<Account> getChangedAccounts() {
		return mChangedAccounts;
	}
}
