/*
 * Observer told of a provisioning message for the user; its handle is answered through
 * respondToConditions.
 */
package com.lanvino.common.controller.rcomm.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * RCS provisioning events.
 */
public interface IRcsProvisioningCtrlObserver extends IRealCtrlObserver {

	void onUserMessageReceived(int aHandle, String aTitle, String aMessage, boolean aShowAcceptButton, boolean aShowRejectButton);
}
