/*
 * Serves the console's "log" command: calllog sends the call history, simplified streams the
 * simplified log file, and the advanced forms toggle verbose logging, stream every log file, or
 * write diagnostics and upload the logs. When isGoodDynamicsBuild() is true and logging is off,
 * only calllog is answered, and every other form gets "Logging disabled". Results go back through
 * mRemoteDebugController, either as single responses or through RemoteDebugUtils.readFile for file
 * contents.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.io.File;

public class LogCommand extends RemoteDebugCommand {

    public LogCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        super(controller, context, remoteDebug);
    }

    @Override
    protected void providePattern() {
        mPattern = "log\\s+(simplified|calllog|advanced\\s+(enable|disable|view|send))";
    }

    @Override
    public void execute() throws RemoteDebugException {

        boolean goodDynamicsBuild = Utils.isGoodDynamicsBuild();
        // The early return keeps the forms other than calllog from reaching the switch below while
        // logging is off in these builds.
        if (goodDynamicsBuild && (AndroidLog.isLoggingEnabled() == false)) {
            boolean showCallLog = mCommandToExecute[1].equals("calllog");
            if (!showCallLog) {
                mRemoteDebugController.sendResponse("Logging disabled\n");

            } else {
                handleLogCallLog();
            }
            return;
        }
        
        // The tokens come from the matched pattern, so exactly one case runs, and the inner switch
        // only ever sees enable, disable, view or send.
        switch (mCommandToExecute[1]) {
        case "simplified":
            handleLogSimplified();
            break;
        case "calllog":
            handleLogCallLog();
            break;
        case "advanced":
            switch (mCommandToExecute[2]) {
            case "enable":
                handleLogAdvancedEnable(true);
                break;
            case "disable":
                handleLogAdvancedEnable(false);
                break;
            case "view":
                handleLogAdvancedView();
                break;
            case "send":
                handleLogAdvancedSend();
                break;
            }
        }
    }

    /**
     * Runs on the main thread. It first writes general, network, app setting, remote debug
     * setting, provisioning and account information into the logs, and only then closes both log
     * files and starts the upload.
     */
    private void handleLogAdvancedSend() {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.logGeneralInfo();
                LogUtils.logBaseNetworkInfo();
                LogUtils.logAppSettingsToSimplifiedClientLog();
                mRemoteDebugController.logSettingsToLog();
                ((IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents()).logLastProvisioningResponse();
                LogUtils.logAllAccounts(((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).getAccounts());
                Account primary = ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).getPrimaryAccount();
                // The upload uses the primary account's user name and domain, or "default" and
                // "domain" when there is no primary account.
                final String nickname = primary == null ? "default" : primary.getStr(EAccSetting.UserName);
                final String domain = primary == null ? "domain" : primary.getStr(EAccSetting.Domain);
                final String httpUserAgent = ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getStr(ESetting.HttpUserAgent);
                SendLog sendLog = new SendLog(nickname, domain, httpUserAgent, false);
                // mRemoteDebugController receives the callbacks of this SendLog instance.
                sendLog.setObserver(mRemoteDebugController);
                Log.closeFile();
                Log.closeSimplifiedFile();
                sendLog.sendLog();
                // A checked exception cannot leave Runnable.run, and this Runnable runs outside
                // the catch in RemoteDebugCommand.run, so a failed send is only logged here.
                try {
                    mRemoteDebugController.sendResponse("Logs have been sent\n");
                } catch (RemoteDebugException ex) {
                    Log.w(LOG_TAG, "", ex);
                }
            }
        });
    }

    /**
     * Each file gets a header response followed by its contents, which readFile streams. response
     * is rebuilt for each file so that earlier headers are not sent again.
     */
    private void handleLogAdvancedView() throws RemoteDebugException {

        StringBuilder response = new StringBuilder();
        
        for (String fileName : Log.getFileList()) {
            // Outside isGoodDynamicsBuild() builds each name is joined to the log directory, e.g.
            // directory "/d" and "a.log" give "/d/a.log".
            if (!Utils.isGoodDynamicsBuild()) {
                fileName = Log.getDirectory() + File.separatorChar + fileName;
            }
            response.append("------------------- Content of ").append(fileName).append(" ---------------------------\n");
            mRemoteDebugController.sendResponse(response.toString());
            RemoteDebugUtils.readFile(mRemoteDebugController, fileName);
            response = new StringBuilder();
        }
        
        mRemoteDebugController.sendResponse(response.toString());
    }

    private void handleLogAdvancedEnable(boolean enabled) throws RemoteDebugException {
        ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        // Stores the flag in the VerboseLogging setting, then confirms with "Advanced log enabled"
        // or "Advanced log disabled".
        settingsCtrl.set(ESetting.VerboseLogging, Boolean.valueOf(enabled));
        mRemoteDebugController.sendResponse(String.format("Advanced log %s\n", (enabled) ? "enabled" : "disabled"));
    }

    private void handleLogSimplified() throws RemoteDebugException {
        String pathName = Log.getSimplifiedFilePath();
        RemoteDebugUtils.readFile(mRemoteDebugController, pathName);
    }

    private void handleLogCallLog() throws RemoteDebugException {
        String callHistory = RemoteDebugUtils.callHistoryString(mController);
        mRemoteDebugController.sendResponse(callHistory);
    }

}
