/*
 * Callbacks a provisioning UI controller sends to screens: a login state change, a provisioning
 * error, and a request to show the registration event dialog.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IProvisioningUiCtrlObserver extends IUICtrlObserver {

	public void onProvisioningLoginStateChanged(EProvisioningLoginState state);

	public void onProvisioningError(ProvisioningError error);

	public void showRegEventDialog();
}
