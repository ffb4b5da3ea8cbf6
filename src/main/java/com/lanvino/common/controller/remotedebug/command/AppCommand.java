package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;

/**
 * Handles "app exit", which closes the application, and "app update", which reports whether a
 * newer version of the application is available.
 */
public class AppCommand extends RemoteDebugCommand {

    public AppCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        super(controller, context, remoteDebug);
    }

    @Override
    protected void providePattern() {
        mPattern = "app\\s+(exit|update)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        if (mCommandToExecute[1].equals("exit")) {
            // The reply goes out first: the socket closes with the application.
            mRemoteDebugController.sendResponse("Application is exiting\n");
            mRemoteDebugController.appExit();
        } else {
            mRemoteDebugController.sendResponse(RemoteDebugUtils.checkBriaUpdate(mContext));
        }
    }
}
