package com.lanvino.common.util;

/**
 * Told by SendLog how sending the log goes: the archive first, then the upload's result.
 */
public interface ISendLogObserver {
    public void onSendLogArchiveCreated();

    public void onSendLogArchiveCreationFailed();

    public void onSendLogFailed();

    public void onSendLogFailed(String errorMsg);

    public void onSendLogCanceled();

    public void onSendLogSuccess(String responseText);
}
