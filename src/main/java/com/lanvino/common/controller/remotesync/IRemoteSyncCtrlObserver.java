/*
 * Remote sync observer; RemoteSyncController sends connect and disconnect events only when its set
 * of connected accounts actually changes.
 */
package com.lanvino.common.controller.remotesync;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Remote sync connection events.
 */
public interface IRemoteSyncCtrlObserver extends IRealCtrlObserver {

	void onConnected();

	void onDisconnected();

	void onSyncError(int aErrorId, String aInfo);

	void onSyncAccountsDisabled();
}
