package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface IRcsProvisioningUICtrlEvents extends IUICtrlEvents {

	/**
	 * Answers the terms and conditions message that the server sent under the given handle.
	 */
	public void respondToConditions(boolean accept, int handle);
}
