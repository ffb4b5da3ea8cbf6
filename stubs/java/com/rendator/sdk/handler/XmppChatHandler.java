// Stands in for the SDK handler interface XmppChatHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.XmppChat;
import com.rendator.sdk.pb.Xmppchat;

public interface XmppChatHandler {
    void onNewChat(XmppChat source, Xmppchat.XmppChatEvents.NewChatEvent event);
    void onChatEnded(XmppChat source, Xmppchat.XmppChatEvents.ChatEndedEvent event);
    void onError(XmppChat source, Xmppchat.XmppChatEvents.ErrorEvent event);
    void onIsComposingMessage(XmppChat source, Xmppchat.XmppChatEvents.IsComposingMessageEvent event);
    void onNewMessage(XmppChat source, Xmppchat.XmppChatEvents.NewMessageEvent event);
    void onSendMessageSuccess(XmppChat source, Xmppchat.XmppChatEvents.SendMessageSuccessEvent event);
    void onSendMessageFailure(XmppChat source, Xmppchat.XmppChatEvents.SendMessageFailureEvent event);
    void onMessageDelivered(XmppChat source, Xmppchat.XmppChatEvents.MessageDeliveredEvent event);
    void onMessageDeliveryError(XmppChat source, Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent event);
    void onMessageDisplayed(XmppChat source, Xmppchat.XmppChatEvents.MessageDisplayedEvent event);
    void onNotifyMessageDeliveredSuccess(XmppChat source, Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent event);
    void onNotifyMessageDisplayedSuccess(XmppChat source, Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent event);
}
