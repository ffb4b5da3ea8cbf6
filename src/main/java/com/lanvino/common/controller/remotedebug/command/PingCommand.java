package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;

/**
 * Handles "ping": answers the console with a ping so that it sees the link is alive.
 */
public class PingCommand extends RemoteDebugCommand {

    public PingCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        super(controller, context, remoteDebug);
    }

    @Override
    protected void providePattern() {
        mPattern = "ping";
    }

    @Override
    public void execute() throws RemoteDebugException {
        mRemoteDebugController.sendPing();
    }
}
