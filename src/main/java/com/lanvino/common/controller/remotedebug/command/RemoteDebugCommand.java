/*
 * Base for console commands. A subclass sets mPattern in providePattern; check matches an incoming
 * message against it and keeps the message and its whitespace-split words; run then calls the
 * subclass's execute. check must succeed before run, because execute reads the stored words. Any
 * exception from execute is logged, and its message is sent to the console.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.util.Log;

public abstract class RemoteDebugCommand implements Runnable {

    protected final String LOG_TAG = "HDA-" + getClass().getSimpleName();

    protected String mPattern;
    protected String[] mCommandToExecute;
    protected RemoteDebugMessage mHdaMessage;
    protected IController mController;
    protected IRemoteDebugCtrlActions mRemoteDebugController;
    protected Context mContext;

    public RemoteDebugCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        mController = controller;
        mContext = context;
        mRemoteDebugController = remoteDebug;
        // This runs before the subclass's field initializers and constructor body, so
        // providePattern may only assign fields of this class.
        providePattern();
    }

    public boolean check(RemoteDebugMessage hdaMessage) {
        boolean isCorrect = false;
        if (mPattern != null && hdaMessage.getContent().matches(mPattern)) {
            mHdaMessage = hdaMessage;
            // Splits on runs of whitespace, e.g. "log advanced view" gives three words. A failed
            // match leaves the earlier message and words unchanged.
            mCommandToExecute = hdaMessage.getContent().split("\\s+");
            isCorrect = true;
        }
        return isCorrect;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while running command: " + getClass(), e);
            try {
                mRemoteDebugController.sendResponse(e.getMessage());
            } catch (RemoteDebugException e1) {
                Log.e(LOG_TAG, "Error while sending message to the console", e1);
            }
        }
    }

    protected abstract void providePattern();

    protected abstract void execute() throws RemoteDebugException;

}
