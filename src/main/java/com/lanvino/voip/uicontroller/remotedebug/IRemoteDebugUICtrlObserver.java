package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRemoteDebugUICtrlObserver extends IUICtrlObserver {

	public void onConnected(String message, EHdaConnectionStatus status);

	public void onDisconnected(String message);

	/**
	 * The remote side asked the app to exit.
	 */
	public void onAppExit();
}
