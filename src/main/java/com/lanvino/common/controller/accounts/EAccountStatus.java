package com.lanvino.common.controller.accounts;

/**
 * Registration status of an account.
 */
public enum EAccountStatus {
	Disabled,
	Unregistered,
	TryingToRegister,
	Registered,
	RegisteredOutboundOnly,
	RegistrationFailed,
	Deregistered;

	/** Registered, also when only outbound requests pass (no incoming calls). */
	public boolean isRegistered() {
		return this == Registered || this == RegisteredOutboundOnly;
	}
}
