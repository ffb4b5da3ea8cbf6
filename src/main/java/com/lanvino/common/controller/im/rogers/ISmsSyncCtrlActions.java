package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

import java.util.Date;

/**
 * These are the actions the SMS sync controller exposes to its callers.
 */
public interface ISmsSyncCtrlActions {
    /**
     * Start the process of synchronizing SMS messages.
     */
    public void startSmsSync();
    
    /**
     * Pause the process of synchronizing SMS messages.
     */
    public void pauseSmsSync();
    
    /**
     * Return <code>true</code> if it is allowed to request more messages, <code>false</code>
     * in other case.
     */
    public boolean canRequestMoreMessages();
    
    /**
     * Return the SMS sync request date.
     */
    public Date getSmsSyncRequestDate();
    
    /**
     * Convert SMS message to InstantMessage.
     */
    public InstantMessage convertSmsMsgToInstantMsg(ImSession session, SmsMessage smsMsg);
    
    /**
     * Reports that the sync for requestDate completed.
     */
    public void smsSyncSucceeded(Date requestDate);
}
