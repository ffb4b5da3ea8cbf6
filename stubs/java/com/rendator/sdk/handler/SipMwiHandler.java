// Stands in for the SDK handler interface of the message waiting module.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipMwiApi;

public interface SipMwiHandler {
    /** The voicemail server's notification: the number of new messages in the account's mailbox. */
    void onMessageWaitingEvent(SipMwiApi source, int newMessageCount);
}
