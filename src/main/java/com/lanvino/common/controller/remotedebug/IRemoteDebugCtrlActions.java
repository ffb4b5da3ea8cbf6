/*
 * Declares what the remote debug controller can do: connect and disconnect, and send responses,
 * errors and pings, any of which may throw RemoteDebugException. It also covers reporting status,
 * tracking the last reference id and starting a connection timer. It receives log-sending
 * callbacks as an ISendLogObserver.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.ISendLogObserver;

public interface IRemoteDebugCtrlActions extends ISendLogObserver {

    void disconnect();

    void start();

    boolean isConnected();

    void sendResponseNewThread(String response) throws RemoteDebugException;

    void sendResponse(String response) throws RemoteDebugException;

    void sendError(String message) throws RemoteDebugException;

    void sendPing() throws RemoteDebugException;

    void statusChanged(RemoteDebugStatusMessage status, EHdaConnectionStatus connectionStatus);

    EHdaConnectionStatus getCurrentConnectionStatus();

    void appExit();

    void logSettingsToLog();

    void setLastReferenceId(String aLastReferenceId);

    String getLastReferenceId();

    void startConnectionTimer(int timeout);
}
