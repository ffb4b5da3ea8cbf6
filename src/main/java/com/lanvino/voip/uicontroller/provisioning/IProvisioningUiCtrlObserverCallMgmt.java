package com.lanvino.voip.uicontroller.provisioning;

/**
 * The provisioning observer of the settings screen, which refreshes the call management items on
 * login.
 */
public interface IProvisioningUiCtrlObserverCallMgmt extends IProvisioningUiCtrlObserver {
}
