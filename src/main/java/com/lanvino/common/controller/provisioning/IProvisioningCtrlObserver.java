/*
 * The provisioning controller raises these callbacks for login progress and failures.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Provisioning login state and error events.
 */
public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	/**
	 * The state moves through LoggedOut, TryingToLogin and LoggedIn.
	 */
	void onProvisioningLoginStateChanged(EProvisioningLoginState aState);

	void onProvisioningError(ProvisioningError aError);
}
