package com.lanvino.common.controller.provisioning;

/**
 * Login state of the provisioning (server-configured) user.
 */
public enum EProvisioningLoginState {
	LoggedOut,
	TryingToLogin,
	LoggedIn
}
