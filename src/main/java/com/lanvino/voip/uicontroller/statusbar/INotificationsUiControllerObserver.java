package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface INotificationsUiControllerObserver extends IUICtrlObserver {

	/**
	 * Gets a message to show to the user in the app (status, error or urgent).
	 */
	public void onNewStatusMessage(StatusMessage message);
}
