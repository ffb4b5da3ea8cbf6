/*
 * Handles the remote debug "system" command by mapping its subcommand to one RemoteDebugUtils
 * query (process list, memory details, CPU load, active network interfaces or network usage) and
 * sending that text back as the response.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.util.Log;

public class SystemCommand extends RemoteDebugCommand {
    public SystemCommand(final IController controller, final Context context, final IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // The network subcommand must be followed by active or usage, which execute reads from
        // index 2; the other subcommands use only index 1.
        mPattern = "system\\s+(ps|memory|cpu|network\\s+(active|usage))";
    }

    @Override
    public void execute() throws RemoteDebugException {
        String result = "";
        switch (mCommandToExecute[1]) {
            case "ps":
                result = RemoteDebugUtils.listOfRunningProcessesString();
                break;

            case "memory":
                result = RemoteDebugUtils.getMemoryDetailsInfoString(mContext);
                break;

            case "cpu":
                result = RemoteDebugUtils.getCpuLoadString();
                break;

            case "network":
                switch (mCommandToExecute[2]) {
                    case "active":
                        result = RemoteDebugUtils.getNetworkInterfacesString();
                        break;

                    case "usage":
                        result = RemoteDebugUtils.getNetworkUsageString();
                        break;

                    default:
                        Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[2]);
                }
                break;

            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }

        // Nothing is sent when no branch produced text, so an unmatched word only leaves a log
        // entry. TextUtils.isEmpty also treats null as empty.
        if (!TextUtils.isEmpty(result)) {
            mRemoteDebugController.sendResponse(result);
        }
    }
}
