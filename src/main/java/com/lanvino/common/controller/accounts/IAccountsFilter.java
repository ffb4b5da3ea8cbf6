package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * Selects accounts from the account list.
 */
public interface IAccountsFilter {

	/** Enabled and registered accounts. */
	IAccountsFilter ACTIVE = new IAccountsFilter() {
		@Override
		public boolean pass(Account aAccount) {
			return aAccount.isEnabled() && aAccount.isRegistered();
		}
	};

	/** Enabled and registered SIP accounts. */
	IAccountsFilter ACTIVE_SIP = new IAccountsFilter() {
		@Override
		public boolean pass(Account aAccount) {
			return aAccount.getType() == EAccountType.Sip && ACTIVE.pass(aAccount);
		}
	};

	/** Enabled SIP accounts, registered or not. */
	IAccountsFilter ENABLED_SIP = new IAccountsFilter() {
		@Override
		public boolean pass(Account aAccount) {
			return aAccount.getType() == EAccountType.Sip && aAccount.isEnabled();
		}
	};

	boolean pass(Account aAccount);
}
