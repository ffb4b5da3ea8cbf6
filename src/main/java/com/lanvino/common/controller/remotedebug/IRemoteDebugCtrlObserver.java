/*
 * Observer callbacks for remote debug status changes, app exit, and requests to write the current
 * settings to the log.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {

    void onStatusChanged(RemoteDebugStatusMessage aRdStatus, EHdaConnectionStatus status);

    void onAppExit();

    void onLogSettingsToLog();
}
