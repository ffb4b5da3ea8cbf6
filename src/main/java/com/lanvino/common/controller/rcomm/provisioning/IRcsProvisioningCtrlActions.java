package com.lanvino.common.controller.rcomm.provisioning;

/**
 * RCS provisioning actions.
 */
public interface IRcsProvisioningCtrlActions {

	/** Answers the terms and conditions message aHandle. */
	void respondToConditions(boolean aAccepted, int aHandle);
}
