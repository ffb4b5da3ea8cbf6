/*
 * Defines the callbacks an SMS sync observer receives, on top of IRealCtrlObserver: the sync
 * outcome with a failure reason, pause and resume changes, and parsed thread results.
 */
package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ISmsSyncCtrlObserver extends IRealCtrlObserver {
    public void onSmsSyncSucceeded();
    public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason);
    public void onSmsSyncPaused();
    public void onSmsSyncResumed();
    public void onSmsThreadsRetrieved(SmsThreadsParsedResult parsedMsg);
}
