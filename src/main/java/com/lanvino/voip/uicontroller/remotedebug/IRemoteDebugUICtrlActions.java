/*
 * Actions the remote debug screen calls to check the network, open or close the link, and read the
 * link's current status.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface IRemoteDebugUICtrlActions extends IUICtrlEvents {

	public boolean isNetworkAvailable();

	public void connect();

	public void disconnect();

	public EHdaConnectionStatus getCurrentConnectionStatus();
}
