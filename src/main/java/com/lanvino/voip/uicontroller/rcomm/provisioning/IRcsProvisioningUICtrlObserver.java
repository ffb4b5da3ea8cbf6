package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRcsProvisioningUICtrlObserver extends IUICtrlObserver {

	/**
	 * The server sent a message for the user; with buttons it awaits respondToConditions under
	 * the handle.
	 */
	public void onUserMessageReceived(int handle, String title, String text, boolean showButtons, boolean showGoButton);
}
