/*
 * Handles the console's "init" handshake. "init start" records the message's reference id and
 * shows it to the user as ready to connect, while "init joined N" starts the controller's
 * connection timer with N and marks the session as connected. Status updates are posted to the
 * main thread through Threading.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

public class InitCommand extends RemoteDebugCommand {

    public InitCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        super(controller, context, remoteDebug);
    }

    @Override
    protected void providePattern() {
        // The whole content must match, and "joined" must be followed by digits, so
        // mCommandToExecute[2] exists only in that branch.
        mPattern = "init\\s+(start|joined\\s+\\d+)";
    }

    /**
     * Set data from HDA message.
     */
    @Override
    public void execute() {
        // we know from pattern, that there will be sth like "init joined 3"
        // so result split will be "init", "joined" and "3"
        if (mCommandToExecute[1].equals("start")) {
            // refId is final so that the main-thread Runnable can capture it; it is stored on the
            // controller before the status update is posted.
            final String refId = mHdaMessage.getRefId();
            mRemoteDebugController.setLastReferenceId(refId);
            Threading.executeOnMainThread(new Runnable() {
                public void run() {
                    mRemoteDebugController.statusChanged(new RemoteDebugStatusMessage(String.format(Utils.getResourceString("tRemoteDebugReferenceNumber"), refId),
                            false), EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE);
                }
            });
        }
        else if (mCommandToExecute[1].equals("joined")) {
            // The pattern guarantees digits, but a number beyond int range makes Integer.valueOf
            // throw NumberFormatException. RemoteDebugCommand.run then logs it and reports its
            // message to the console.
            final int delay = Integer.valueOf(mCommandToExecute[2]);
            mRemoteDebugController.startConnectionTimer(delay);
            Threading.executeOnMainThread(new Runnable() {
                public void run() {
                    RemoteDebugStatusMessage statusMessage = new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugIsConnected"), true);
                    mRemoteDebugController.statusChanged(statusMessage, EHdaConnectionStatus.CONNECTED_TO_CONSOLE);
                }
            });
        }
    }
}
