/*
 * Carries out the console's call record command through the phone controller. It replies when no
 * call is active or when recording can't change state, and it stops recording directly. A start is
 * handed to the phone controller without a reply here.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;

/**
 * Handles "call record start|stop" for the call in progress. Start is handed to the call screen
 * (phone event 3), which asks for the recording permissions and then confirms to the console.
 */
public class CallCommand extends RemoteDebugCommand {

    public CallCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        super(controller, context, remoteDebug);
    }

    @Override
    protected void providePattern() {
        mPattern = "call\\s+record\\s+(start|stop)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        IPhoneCtrlEvents phone = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        // Checked first, so record start or stop without a call only gets the no-call reply.
        if (!phone.hasActiveCall()) {
            mRemoteDebugController.sendResponse("No active call\n");
        } else if (mCommandToExecute[2].equals("start")) {
            if (phone.isTurnOnRecordingPossible()) {
                // No reply is sent at this point; the console hears back once the call screen has
                // finished.
                phone.turnOnCallRecording(3);
            } else {
                mRemoteDebugController.sendResponse("Call recording is not possible\n");
            }
        } else {
            if (phone.isTurnOffRecordingPossible()) {
                // Stop confirms at once because it involves no permission step.
                phone.turnOffCallRecording();
                mRemoteDebugController.sendResponse("Call recording stopped.\n");
            } else {
                mRemoteDebugController.sendResponse("Call recording is not active\n");
            }
        }
    }
}
