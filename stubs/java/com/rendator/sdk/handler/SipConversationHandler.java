// Stands in for the SDK handler interface SipConversationHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

public interface SipConversationHandler {
    void onNewConversationEvent(SipConversation source, Conversation.ConversationEvents.NewConversationEvent event);
    void onConversationEndedEvent(SipConversation source, Conversation.ConversationEvents.ConversationEndedEvent event);
    void onConversationStateChangedEvent(SipConversation source, Conversation.ConversationEvents.ConversationStateChangedEvent event);
    void onConversationStateChangeRequestEvent(SipConversation source, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event);
    void onConversationMediaChangedEvent(SipConversation source, Conversation.ConversationEvents.ConversationMediaChangedEvent event);
    void onConversationMediaChangeRequestEvent(SipConversation source, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event);
    void onConversationStatisticsUpdatedEvent(SipConversation source, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event);
    void onRedirectRequestEvent(SipConversation source, Conversation.ConversationEvents.RedirectRequestEvent event);
    void onTransferRequestEvent(SipConversation source, Conversation.ConversationEvents.TransferRequestEvent event);
    void onTransferProgressEvent(SipConversation source, Conversation.ConversationEvents.TransferProgressEvent event);

    class SipConversationHandlerAdapter implements SipConversationHandler {
        @Override public void onNewConversationEvent(SipConversation source, Conversation.ConversationEvents.NewConversationEvent event) {}
        @Override public void onConversationEndedEvent(SipConversation source, Conversation.ConversationEvents.ConversationEndedEvent event) {}
        @Override public void onConversationStateChangedEvent(SipConversation source, Conversation.ConversationEvents.ConversationStateChangedEvent event) {}
        @Override public void onConversationStateChangeRequestEvent(SipConversation source, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {}
        @Override public void onConversationMediaChangedEvent(SipConversation source, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {}
        @Override public void onConversationMediaChangeRequestEvent(SipConversation source, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event) {}
        @Override public void onConversationStatisticsUpdatedEvent(SipConversation source, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {}
        @Override public void onRedirectRequestEvent(SipConversation source, Conversation.ConversationEvents.RedirectRequestEvent event) {}
        @Override public void onTransferRequestEvent(SipConversation source, Conversation.ConversationEvents.TransferRequestEvent event) {}
        @Override public void onTransferProgressEvent(SipConversation source, Conversation.ConversationEvents.TransferProgressEvent event) {}
    }
}
