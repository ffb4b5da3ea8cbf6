// Stands in for the SDK handler interface SipInstantMessageHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.pb.Im;

public interface SipInstantMessageHandler {
    void onIncomingInstantMessageEvent(SipInstantMessage source, Im.ImEvents.IncomingInstantMessageEvent event);
    void onOutgoingInstantMessageSuccessEvent(SipInstantMessage source, Im.ImEvents.OutgoingInstantMessageSuccessEvent event);
    void onOutgoingInstantMessageFailureEvent(SipInstantMessage source, Im.ImEvents.OutgoingInstantMessageFailureEvent event);
    void onIsComposingMessageEvent(SipInstantMessage source, Im.ImEvents.IsComposingMessageEvent event);
    void onIsComposingMessageSuccessEvent(SipInstantMessage source, Im.ImEvents.IsComposingMessageSuccessEvent event);
    void onIsComposingMessageFailureEvent(SipInstantMessage source, Im.ImEvents.IsComposingMessageFailureEvent event);
}
